/*
 * Lists an activity's visible top-level windows by reading hidden WindowManager internals through
 * reflection. getWindowViews follows the window manager's mGlobal object to its root and
 * layout-parameter lists and pairs them by index into WindowView entries. When no visible root
 * view is found, it falls back to the mViews list. Every reflective read goes through
 * getFieldValue, which logs and yields null on failure, so each step tolerates a missing field.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.syvinor.shake.internal.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

abstract class WindowViewFinder {
    /**
     * Walks up the superclass chain, unlike getDeclaredField, so fields declared in a parent class
     * are found too.
     */
    private static Field findField(String name, Class clazz) throws NoSuchFieldException {
        Class<?> currentClass = clazz;

        while (currentClass != null && currentClass != Object.class) {
            for (Field field : currentClass.getDeclaredFields()) {
                if (name.equals(field.getName())) {
                    return field;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        throw new NoSuchFieldException("Field: " + name + " is not found in class: " + clazz);
    }

    static List getWindowViews(Activity currentActivity) {
        List resolvedWindows = new ArrayList<>();

        // If any field is missing, later reads receive a null target, fail inside getFieldValue
        // and also yield null, so the method ends up returning an empty list.
        Object mGlobal = getFieldValue("mGlobal", currentActivity.getWindowManager());
        Object mRoots = getFieldValue("mRoots", mGlobal);
        Object mParams = getFieldValue("mParams", mGlobal);

        Object[] viewRoots = null;
        if (mRoots != null) {
            viewRoots = toObjectArray((List) mRoots);
        }

        WindowManager.LayoutParams[] params = null;
        List paramsList = (List) mParams;
        if (paramsList != null) {
            params = (WindowManager.LayoutParams[]) paramsList.toArray(new WindowManager.LayoutParams[0]);
        }

        if (viewRoots != null) {
            for (int i = 0; i < viewRoots.length; i++) {
                Object root = viewRoots[i];
                Object rootView = getFieldValue("mView", root);
                if (rootView != null) {
                    View view = (View) rootView;
                    if (view.getVisibility() == View.VISIBLE) {
                        WindowManager.LayoutParams param = null;
                        // Roots and params are matched by position; a shorter params list leaves
                        // later windows with null params.
                        if (params != null && i < params.length) {
                            param = params[i];
                        }
                        resolvedWindows.add(new WindowView(view, param));
                    }
                }
            }
        }

        // The fallback adds every view in mViews, whether visible or not.
        if (resolvedWindows.isEmpty()) {
            Object mViews = getFieldValue("mViews", mGlobal);
            Object openWindows = mViews;

            // An ArrayList is converted to an array, while any other non-null value is cast to
            // View[] directly.
            if (mViews instanceof ArrayList) {
                openWindows = ((ArrayList) mViews).toArray(new View[0]);
            }

            if (openWindows != null) {
                View[] openWindowsArray = (View[]) openWindows;

                for (int i = 0; i < openWindowsArray.length; i++) {
                    View view = openWindowsArray[i];
                    WindowManager.LayoutParams param = null;
                    if (params != null && i < params.length) {
                        param = params[i];
                    }
                    resolvedWindows.add(new WindowView(view, param));
                }
            }
        }
        return resolvedWindows;
    }

    private static Object[] toObjectArray(List list) {
        return list.toArray();
    }

    private static Object getFieldValue(String name, Object target) {
        try {
            Field field;
            if (name.equals("mWindowManager")) {
                field = findField(name, target.getClass());
            } else {
                field = target.getClass().getDeclaredField(name);
            }
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            Logger.error("getFieldValue failed", e);
            return null;
        }
    }
}
