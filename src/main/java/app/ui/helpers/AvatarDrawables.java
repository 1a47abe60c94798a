/*
 * Builds theme-tinted drawables and avatar bitmaps from the app's accent and primary-dark colors.
 * getAccentColor and getPrimaryDarkColor resolve those colors from the context's theme, and every
 * other method calls one or both of them. The state-list builders pair a pressed variant, made by
 * changing the accent's alpha, with a default entry. The avatar builders stack a solid accent
 * background, a tinted glyph and an optional question-mark overlay, then draw the stack onto a
 * bitmap sized to the glyph's intrinsic size; some of them also pass the result through
 * RoundedImageView for rounding. Text avatars instead reduce the text to initials and render them
 * through AvatarCache and AvatarRenderer.
 */
package app.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.tellevel.astrachat.views.RoundedImageView;

import rendering.AvatarRenderer;
import com.melreno.astrachat.AppResources;
import util.StringUtils;

public class AvatarDrawables
{

    /**
     * Returns the accent color as an ARGB int. On Lollipop and later it reads the framework
     * colorAccent attribute with reference resolution on, so a color reference yields its final
     * value. On older versions it looks up an app-defined attribute named colorAccent and falls
     * back to the accent color resource when that attribute is absent or the theme does not
     * resolve it.
     */
    static public int getAccentColor(Context context)
    {
        TypedValue typedValue = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            return typedValue.data;
        }
        else
        {
            // getIdentifier returns 0 when this package defines no such attribute, which is the
            // case the check below guards against.
            int resourceId = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
            if (resourceId != 0)
            {
                final Resources.Theme theme = context.getTheme();
                if (theme.resolveAttribute(resourceId, typedValue, true)) {
                    return typedValue.data;
                }
            }
            return ContextCompat.getColor(context, AppResources.ColorRes.accent);
        }
    }

    /**
     * Works like getAccentColor but for colorPrimaryDark, and falls back to the primary_color
     * resource on older versions.
     */
    static public int getPrimaryDarkColor(Context context) {
        TypedValue typedValue = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
            return typedValue.data;
        }
        else
        {
            int resourceId = context.getResources().getIdentifier("colorPrimaryDark", "attr", context.getPackageName());

            if (resourceId != 0)
            {
                final Resources.Theme theme = context.getTheme();
                if (theme.resolveAttribute(resourceId, typedValue, true))
                    return typedValue.data;
            }
            return ContextCompat.getColor(context, AppResources.ColorRes.primary_color);
        }
    }

    /**
     * The pressed state shows the accent at alpha 80 of 255, about 31 percent opacity, and every
     * other state shows the solid accent. A StateListDrawable uses the first entry that matches,
     * and the empty state set matches everything, so that entry has to be added last.
     */
    static public StateListDrawable createAccentStateDrawable(Context context)
    {
        StateListDrawable d = new StateListDrawable();

        int accentColour = getAccentColor(context);

        int acc = accentColour;
        int red = Color.red(acc);
        int blue = Color.blue(acc);
        int green = Color.green(acc);

        // Color.argb replaces the accent's own alpha; for example, an accent of 0xFF3F51B5 becomes
        // 0x503F51B5, because 80 is 0x50.
        int highlightedColour = Color.argb(80, red,green,blue);

        d.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(highlightedColour));
        d.addState(new int[] {}, new ColorDrawable(accentColour));
        return d;
    }

    /**
     * Rounded variant in which the pressed state uses alpha 200 and both states have a corner
     * radius of 5, which GradientDrawable treats as pixels.
     */
    static public StateListDrawable createTranslucentStateDrawable(Context context)
    {
        StateListDrawable d = new StateListDrawable();

        int accentColour = getAccentColor(context);

        int acc = accentColour;
        int red = Color.red(acc);
        int blue = Color.blue(acc);
        int green = Color.green(acc);

        int highlightedColour = Color.argb(200, red,green,blue);

        GradientDrawable selected = new GradientDrawable();
        selected.setColor(highlightedColour);
        selected.setCornerRadius(5);
        d.addState(new int[] {android.R.attr.state_pressed}, selected);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(accentColour);
        normal.setCornerRadius(5);
        d.addState(new int[] {}, normal);
        return d;
    }

    /**
     * Inverts the usual pairing: the pressed state is the solid accent, while the normal state is
     * a faint alpha-30 fill with a 1-pixel accent border.
     */
    static public StateListDrawable createOutlinedStateDrawable(Context context)
    {
        StateListDrawable d = new StateListDrawable();

        int accentColour = getAccentColor(context);

        int acc = accentColour;
        int red = Color.red(acc);
        int blue = Color.blue(acc);
        int green = Color.green(acc);

        int highlightedColour = Color.argb(30, red,green,blue);

        GradientDrawable selected = new GradientDrawable();
        selected.setColor(accentColour);
        selected.setCornerRadius(5);
        d.addState(new int[] {android.R.attr.state_pressed}, selected);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(highlightedColour);
        normal.setStroke(1, accentColour);
        normal.setCornerRadius(5);
        d.addState(new int[] {}, normal);
        return d;
    }

    /**
     * Outline only, with no fill color set, so the interior stays transparent inside a 1-pixel
     * accent border with a radius of 7.
     */
    static public GradientDrawable createStrokeDrawable(Context context)
    {
        int accentColour = getAccentColor(context);
        GradientDrawable normal = new GradientDrawable();
        normal.setStroke(1, accentColour);
        normal.setCornerRadius(7);
        return normal;
    }

    /**
     * Entries are checked in insertion order and the first match wins. An unfocused window shows
     * transparent, a disabled item that is pressed shows a faint dark tint, an enabled item that
     * is pressed shows the transition, and a focused item shows the outlined fill. No catch-all
     * entry is added, so any other state matches no entry.
     */
    static public StateListDrawable createFocusStateDrawable(Context context)
    {
        StateListDrawable d = new StateListDrawable();

        int accentColour = getAccentColor(context);

        int acc = accentColour;
        int red = Color.red(acc);
        int blue = Color.blue(acc);
        int green = Color.green(acc);

        int highlightedColour = Color.argb(80, red,green,blue);

        // background if unfocused
        d.addState(new int[] {-android.R.attr.state_window_focused}, new ColorDrawable(Color.TRANSPARENT));

        // background if focused and disabled
        d.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_focused,
                android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#11000000")));

        // background if unfocused and disabled
        d.addState(new int[] {-android.R.attr.state_enabled,
                android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#11000000")));

        // Both pressed entries share this one TransitionDrawable instance, with the translucent
        // accent as layer 0 and the solid accent as layer 1; it draws layer 0 until a transition
        // is started.
        Drawable[] ds = new Drawable[2];
        ds[0] = new ColorDrawable(highlightedColour);
        ds[1] = new ColorDrawable(accentColour);
        TransitionDrawable transitionDrawable = new TransitionDrawable(ds);

        d.addState(new int[] {android.R.attr.state_focused,
                        android.R.attr.state_pressed},
                transitionDrawable);
        // Together with the previous entry, this makes a press match whether or not the item is
        // focused.
        d.addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed }, transitionDrawable);
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setStroke(2, accentColour);
        normal.setColor(highlightedColour);

        d.addState(new int[] {android.R.attr.state_focused}, normal);
        return d;
    }

    /**
     * Layers the nine-patch text-field bitmap over a solid accent fill. The chunk read from the
     * decoded bitmap defines the stretch regions, and the Rect gives the padding in the order
     * left, top, right, bottom.
     */
    public static LayerDrawable createTextFieldBackground(Context context) {
        int accentColor = getAccentColor(context);
        ColorDrawable colorBg = new ColorDrawable(accentColor);
        Bitmap chatEditBoxBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.textfield_bg);
        final byte[] npc = chatEditBoxBitmap.getNinePatchChunk();
        NinePatchDrawable chatEditBox = new NinePatchDrawable(context.getResources(), chatEditBoxBitmap, npc, new Rect(8, 0, 8, 8), null);

        Drawable[] drawables = new Drawable[]{colorBg, chatEditBox};
        return new LayerDrawable(drawables);
    }

    /**
     * Layers are drawn bottom to top: the accent background, then the group glyph, then the
     * optional question mark. SRC_IN keeps the glyph's alpha but replaces its color with primary
     * dark. Every layer is stretched to the glyph's intrinsic pixel size, and the bitmap is
     * returned without rounding.
     */
    public static Bitmap createGroupAvatarBitmap(Context context, boolean drawQuestionMark) {
        ColorDrawable colorBg = new ColorDrawable(getAccentColor(context));
        Drawable plainGroupChatDrawable = ContextCompat.getDrawable(context, AppResources.DrawableIds.groupchat_avatar);
        plainGroupChatDrawable.setColorFilter(getPrimaryDarkColor(context), PorterDuff.Mode.SRC_IN);

        Drawable[] drawables = drawQuestionMark
                ? new Drawable[]{colorBg, plainGroupChatDrawable, ContextCompat.getDrawable(context, AppResources.DrawableIds.default_avatar_encrypted_question_mark)}
                : new Drawable[]{colorBg, plainGroupChatDrawable};
        LayerDrawable coloredGroupChatDrawable = new LayerDrawable(drawables);

        int width = plainGroupChatDrawable.getIntrinsicWidth();
        int height = plainGroupChatDrawable.getIntrinsicHeight();
        Bitmap groupChatIconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(groupChatIconBitmap);
        coloredGroupChatDrawable.setBounds(0, 0, width, height);
        coloredGroupChatDrawable.draw(canvas);
        return groupChatIconBitmap;
    }

    /**
     * The unrounded group avatar without the question-mark overlay.
     */
    public static Bitmap getGroupAvatar(Context context) {
        return createGroupAvatarBitmap(context, false);
    }

    /**
     * The text is cut to initials, and the cache entry is fetched or created for those initials
     * and the current accent color. The entry is then rendered at width by height and rounded, so
     * two names with the same initials share one entry.
     */
    public static Bitmap createTextAvatar(Context context, String text, int width, int height) {
        text = StringUtils.getInitials(text);
        Bitmap letterBitmapNotRounded = AvatarRenderer.renderAvatar(AvatarCache.getInstance().getOrCreateEntry(text, AvatarDrawables.getAccentColor(context)), width, height);
        return RoundedImageView.createRoundedBadgedBitmap(width, height, letterBitmapNotRounded, null, 1);
    }

    /**
     * The same as createTextAvatar, but the rendered bitmap is returned without the rounding step.
     */
    public static Bitmap createTextAvatarUnrounded(Context context, String text, int width, int height) {
        text = StringUtils.getInitials(text);
        return AvatarRenderer.renderAvatar(AvatarCache.getInstance().getOrCreateEntry(text, AvatarDrawables.getAccentColor(context)), width, height);
    }

    /**
     * Uses the same layering as createGroupAvatarBitmap, but with the default contact glyph, and
     * rounds the result at the glyph's intrinsic size.
     */
    public static Bitmap createRoundedDefaultAvatar(Context context, boolean drawQuestionMark) {
        ColorDrawable colorBg = new ColorDrawable(getAccentColor(context));
        Drawable plainDefaultAvatarDrawable = ContextCompat.getDrawable(context, AppResources.DrawableIds.default_avatar);
        plainDefaultAvatarDrawable.setColorFilter(getPrimaryDarkColor(context), PorterDuff.Mode.SRC_IN);

        Drawable[] drawables = drawQuestionMark
                ? new Drawable[]{colorBg, plainDefaultAvatarDrawable, ContextCompat.getDrawable(context, AppResources.DrawableIds.default_avatar_encrypted_question_mark)}
                : new Drawable[]{colorBg, plainDefaultAvatarDrawable};
        LayerDrawable coloredDefaultAvatarDrawable = new LayerDrawable(drawables);

        int width = plainDefaultAvatarDrawable.getIntrinsicWidth();
        int height = plainDefaultAvatarDrawable.getIntrinsicHeight();
        Bitmap defaultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultBitmap);
        coloredDefaultAvatarDrawable.setBounds(0, 0, width, height);
        coloredDefaultAvatarDrawable.draw(canvas);
        return RoundedImageView.createRoundedBadgedBitmap(width, height, defaultBitmap, null, 1);
    }

    /**
     * Identical to createRoundedDefaultAvatar except that it uses the big glyph, so the bitmap
     * takes that drawable's larger intrinsic size.
     */
    public static Bitmap createRoundedBigAvatar(Context context, boolean drawQuestionMark) {
        ColorDrawable colorBg = new ColorDrawable(getAccentColor(context));
        Drawable plainDefaultAvatarDrawable = ContextCompat.getDrawable(context, AppResources.DrawableIds.big_default_avatar);
        plainDefaultAvatarDrawable.setColorFilter(getPrimaryDarkColor(context), PorterDuff.Mode.SRC_IN);

        Drawable[] drawables = drawQuestionMark
                ? new Drawable[]{colorBg, plainDefaultAvatarDrawable, ContextCompat.getDrawable(context, AppResources.DrawableIds.default_avatar_encrypted_question_mark)}
                : new Drawable[]{colorBg, plainDefaultAvatarDrawable};
        LayerDrawable coloredDefaultAvatarDrawable = new LayerDrawable(drawables);

        int width = plainDefaultAvatarDrawable.getIntrinsicWidth();
        int height = plainDefaultAvatarDrawable.getIntrinsicHeight();
        Bitmap defaultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultBitmap);
        coloredDefaultAvatarDrawable.setBounds(0, 0, width, height);
        coloredDefaultAvatarDrawable.draw(canvas);
        return RoundedImageView.createRoundedBadgedBitmap(width, height, defaultBitmap, null, 1);
    }

    /**
     * Uses the extra-big glyph with a matching extra-big question mark and returns the bitmap
     * without rounding.
     */
    public static Bitmap createExtraBigAvatar(Context context, boolean drawQuestionMark) {
        ColorDrawable colorBg = new ColorDrawable(getAccentColor(context));
        Drawable plainDefaultAvatarDrawable = ContextCompat.getDrawable(context, AppResources.DrawableIds.extra_big_default_avatar);
        plainDefaultAvatarDrawable.setColorFilter(getPrimaryDarkColor(context), PorterDuff.Mode.SRC_IN);

        Drawable[] drawables = drawQuestionMark
                ? new Drawable[]{colorBg, plainDefaultAvatarDrawable, ContextCompat.getDrawable(context, AppResources.DrawableIds.extra_big_default_avatar_encrypted_question_mark)}
                : new Drawable[]{colorBg, plainDefaultAvatarDrawable};
        LayerDrawable bigDefaultAvatarDrawable = new LayerDrawable(drawables);

        int width = plainDefaultAvatarDrawable.getIntrinsicWidth();
        int height = plainDefaultAvatarDrawable.getIntrinsicHeight();
        Bitmap defaultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultBitmap);
        bigDefaultAvatarDrawable.setBounds(0, 0, width, height);
        bigDefaultAvatarDrawable.draw(canvas);
        return defaultBitmap;
    }

    /**
     * Tints the clear icon with the primary-dark color and returns the tinted drawable itself.
     */
    public static Drawable createClearIcon(Context context) {
        Drawable plainClearDrawable = ContextCompat.getDrawable(context, AppResources.DrawableIds.clear);
        plainClearDrawable.setColorFilter(getPrimaryDarkColor(context), PorterDuff.Mode.SRC_IN);
        return plainClearDrawable;
    }

}
