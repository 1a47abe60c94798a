package com.tellevel.mangga;

public class MyAppGlideModule extends imageloading.GlideModuleBase {
}
