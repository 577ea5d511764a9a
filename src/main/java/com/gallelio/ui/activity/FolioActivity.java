package com.gallelio.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.gallelio.service.MusicService;

// SKELETON: to be written (issue 4)
public class FolioActivity extends AppCompatActivity {
    public static MusicService musicSrv;
}
