/*
 * Sticker catalog backed by SVG resources, held in two registries. register fills a flat
 * name-to-resource map that only createDrawable consults. registerInFamily files a sticker under a
 * family and in an all-names map, which getSticker and getStickers use. Resources are held weakly,
 * so lookups return null once they have been collected.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Sticker catalog resource.
 */
public class ResourceStickerCatalog implements StickerCatalog {
    private WeakReference<Resources> resources;
    private HashMap<String, Integer> resourceIds;
    private HashMap<String, HashMap<String, Integer>> familyIds;
    private HashMap<String, Integer> allIds;

    /**
     * Resolves the StickerCatalog service and casts it. If resolution fails with either reflective
     * exception, the stack trace is printed and an Error is thrown, so callers never get null.
     */
    public static ResourceStickerCatalog getInstance() {
        try {
            return (ResourceStickerCatalog) ServiceContainer.resolve(StickerCatalog.class);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        throw new Error("SticketCatalog not registered in container.");
    }

    public ResourceStickerCatalog(Resources resources) {
        this.resources = new WeakReference<>(resources);
        resourceIds = new HashMap<>();
        familyIds = new HashMap<>();
        allIds = new HashMap<>();
    }

    public void registerInFamily(String name, int resourceId, String familyName) {
        // A null family is stored under "", and getStickers applies the same mapping, so null
        // lookups find the same bucket.
        String family = familyName == null ? "" : familyName;
        HashMap<String, Integer> ids = familyIds.get(family);
        if (ids == null) {
            ids = new HashMap<>();
            familyIds.put(family, ids);
        }
        // A repeated name overwrites the earlier entry. If one name is filed in two families,
        // allIds keeps the resource from the last call.
        ids.put(name, resourceId);
        allIds.put(name, resourceId);
    }

    public void register(String name, int resourceId) {
        resourceIds.put(name, resourceId);
    }

    public Drawable createDrawable(String id, int size) {
        Resources resources = this.resources.get();
        if (resources == null)
            return null;

        // Names from register are drawn here directly. Any other id is treated as a family name,
        // and the first sticker of that family is drawn.
        Integer resourceId = resourceIds.get(id);
        if (resourceId != null) {
            try {
                SVG svg = SVG.getFromResource(resources, resourceId);
                // Renders a square picture of size by size pixels.
                return new PictureDrawable(svg.renderToPicture(size, size));
            } catch (SVGParseException e) {
                Log2.log("ResourceStickerCatalog", "Failed to parse " + id);
                e.printStackTrace();
                return null;
            }
        } else {
            // getStickers builds its array from HashMap iteration, so which sticker counts as
            // first is not defined.
            return ((SvgResourceSticker) getStickers(id)[0]).getDrawable(size);
        }
    }

    public Resources getResources() {
        return resources.get();
    }

    @Override
    public Sticker getSticker(String id) {
        Resources resources = this.resources.get();
        if (resources == null)
            return null;

        Integer resourceId = allIds.get(id);
        if (resourceId == null)
            return null;

        return new SvgResourceSticker(id, resources, resourceId);
    }

    @Override
    public String[] getFamilyNames() {
        // Includes "" when a sticker was registered with a null family.
        return familyIds.keySet().toArray(new String[familyIds.keySet().size()]);
    }

    @Override
    public Sticker[] getStickers(String family) {
        family = family == null ? "" : family;
        HashMap<String, Integer> ids = familyIds.get(family);
        if (ids == null) {
            return new Sticker[0];
        }
        Resources resources = this.resources.get();
        if (resources == null) {
            return null;
        }
        LinkedList<Sticker> result = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            // A new SvgResourceSticker is made on each call, so drawable caches are not shared
            // between calls.
            result.add(new SvgResourceSticker(entry.getKey(), resources, entry.getValue()));
        }
        return result.toArray(new Sticker[result.size()]);
    }
}
