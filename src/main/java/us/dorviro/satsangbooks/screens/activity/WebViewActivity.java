package us.dorviro.satsangbooks.screens.activity;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 5)
public class WebViewActivity extends AppCompatActivity {
}
