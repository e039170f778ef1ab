/*
 * Parses a container element into a typed list of repeated item elements, plus the container's own
 * named fields. Each item object is built by reflection from the type argument and parses itself
 * up to its closing tag. The first offset items are dropped, and reading stops once 36 are kept.
 */
package com.velmevik.main.managers.library.base;

import androidx.core.util.Pair;

import com.velmevik.main.managers.library.LibraryManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public abstract class LibraryObjects<T> extends LibraryObject {
    protected List<T> itemsList;

    /**
     * Works only when the concrete class directly extends LibraryObjects with a class as its type
     * argument; otherwise the cast to ParameterizedType throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    Class<T> getTypeParameterClass() {
        Type type = getClass().getGenericSuperclass();
        ParameterizedType paramType = (ParameterizedType) type;
        return (Class<T>) paramType.getActualTypeArguments()[0];
    }

    T createContents() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Class<T> c = getTypeParameterClass();
        return c.getDeclaredConstructor().newInstance();
    }

    public void load(String url, final LibraryManager.Callback callback) throws Exception {
    }

    public int getCount() {
        if (itemsList == null) {
            return 0;
        }
        return itemsList.size();
    }

    public T getItem(int i) {
        if (itemsList == null) {
            return null;
        }
        return itemsList.get(i);
    }

    public List<T> getItems() {
        return itemsList;
    }

    /**
     * Hook run for every start tag before default handling; returning true means the subclass
     * consumed the element, so it is not treated as the container, an item or a field.
     */
    public Boolean parse(String field, XmlPullParser xpp) throws Exception {
        return false;
    }

    @Override
    public void parse(XmlPullParser xpp, int offset) throws Exception {
        int eventType = xpp.getEventType();
        String field = null;
        final String tag = getTag();
        final String tagItem = getItemTag();
        // Reset on every call, unlike the base class, so fields from an earlier parse are dropped.
        values = new ArrayList<>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String name = xpp.getName();
                final Boolean parsed = parse(name, xpp);
                if (!parsed) {
                    // Tag
                    if (LibraryObjectPolicy.matchesTag(tag, name) && itemsList == null) {
                        // Create array objects
                        itemsList = new ArrayList<>();
                    }
                    // Tag item
                    else if (LibraryObjectPolicy.matchesTag(tagItem, name)) {
                        final T object = createContents();
                        // Moves past the item's start tag, so the item's own parse begins inside
                        // it and stops at its closing tag.
                        xpp.next();
                        if (object instanceof LibraryObjects) {
                            final LibraryObjects objects = (LibraryObjects) object;
                            objects.parse(xpp, 0);
                        } else {
                            final LibraryObject obj = (LibraryObject) object;
                            obj.parse(xpp, 0);
                        }
                        // Offset
                        if (LibraryObjectPolicy.skipForOffset(offset)) {
                            // Example: offset 2 over 40 items drops items 1 and 2, keeps items 3
                            // to 38, then stops once 36 are kept.
                            offset--;
                        } else {
                            if (itemsList == null) {
                                itemsList = new ArrayList<>();
                            }
                            itemsList.add(object);
                        }
                        // No list yet or page limit reached
                        if (itemsList == null || LibraryObjectPolicy.reachedLimit(itemsList.size(), 36)) {
                            // Leaves the parser inside the container, on the closing tag of the
                            // last item read.
                            break;
                        }
                    } else {
                        // Field name
                        field = name;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                final String name = xpp.getName();
                // End
                if (LibraryObjectPolicy.matchesTag(tag, name)) {
                    break;
                }
                // Cancel field name
                if (LibraryObjectPolicy.closesField(field, name)) {
                    // Any closing tag whose name contains the current field name clears it, so
                    // later text is not stored under that field.
                    field = null;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (field != null) {
                    values.add(new Pair<>(field, xpp.getText()));
                }
            }
            // Next
            eventType = xpp.next();
        }
    }

    /**
     * A null item tag means the container has no item elements, because matchesTag never matches
     * null.
     */
    public abstract String getItemTag();
}
