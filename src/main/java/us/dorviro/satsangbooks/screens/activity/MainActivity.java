package us.dorviro.satsangbooks.screens.activity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

// SKELETON: to be written (issue 5)
public class MainActivity extends AppCompatActivity {
    public static String email = "", adminEmail = "";
    public static ArrayList<String> tagList = new ArrayList<>();
}
