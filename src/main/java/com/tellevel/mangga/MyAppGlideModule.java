/*
 * Empty subclass of Glide's AppGlideModule that adds no settings.
 */
package com.tellevel.mangga;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
