package com.melreno.astrachat;

/**
 * The resource ids under the names that the views use. Each group is aapt's own R class for that type,
 * so the ids stay where aapt makes them (R, from src/main/res).
 */
public final class AppResources {
    public static class StringIds extends R.string {}
    public static class string extends R.string {}
    public static class Ids extends R.id {}
    public static class DrawableIds extends R.drawable {}
    public static class Layouts extends R.layout {}
    public static class LayoutIds extends R.layout {}
    public static class ColorRes extends R.color {}
    public static class MenuIds extends R.menu {}
    public static class AnimationIds extends R.anim {}
    public static class RawIds extends R.raw {}

    private AppResources() {}
}
