package com.melreno.astrachat;

import com.tellevel.mangga.MainActivity;

/**
 * AstraChat main activity class
 */
public class AstraChatMainActivity extends MainActivity {
}
