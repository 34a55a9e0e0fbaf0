/*
 * Loads the list of trace categories once and keeps it in static fields shared by the whole
 * process: the tags, their descriptions, their count, a bit mask of the default tags that are
 * present, and the same tags as a space-separated string. Each getter checks its own field and
 * calls loadCategories when that field looks unset, so whichever getter runs first does the
 * loading. The list comes from running atrace --list_categories when CommonUtil.isROrLater() is
 * false, and from the list_categories asset otherwise. parseCategory splits each line into a tag
 * and a description. TraceDumpPrefs uses the mask and the tag string as defaults, and
 * TraceSettingActivity shows the lists.
 */
package com.meizu.brimetor.tracedump;

import android.content.res.AssetManager;
import android.util.Log;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.settings.ApplicationImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SystraceCategories {
    /**
     * The two lists are parallel: the description at index i belongs to the tag at index i, and
     * that index is also the tag's bit in tagMask.
     */
    public static ArrayList<String> categoryDescriptions;
    public static ArrayList<String> categoryTags;
    public static int categoryCount;
    /**
     * Bit i is set when categoryTags.get(i) is one of defaultTags. getTagMask treats a mask of 0
     * as not loaded yet.
     */
    public static long tagMask;
    /**
     * Starts as a single space and grows by "tag " for each default tag found, for example " gfx
     * view ". getSelectedTags trims it and treats a blank value as not loaded yet.
     */
    public static String selectedTags = " ";

    // common tags selected by default
    public static String[] defaultTags = {"gfx", "input", "view", "freq", "sched", "wm", "am",
            "load", "binder_driver", "binder_lock", "res", "dalvik"};

    public static long getTagMask() {
        if (tagMask == 0)
            loadCategories();
        return tagMask;
    }

    public static String getSelectedTags(){
        if (selectedTags.trim().isEmpty()) {
            loadCategories();
        }

        return selectedTags.trim();
    }

    // reads the category list from atrace, or from the bundled asset on newer systems
    private static void loadCategories() {
        // Both branches reset the two lists, parse one category per line, and then derive
        // categoryCount, tagMask and selectedTags the same way; only the source differs.
        boolean rOrLater = CommonUtil.isROrLater();
        BufferedReader reader = null;
        if (!rOrLater) {
            categoryDescriptions = new ArrayList<>();
            categoryTags = new ArrayList<>();
            Process process;
            try {
                // Standard output is read to its end and parsed line by line before the error
                // stream is read.
                process = Runtime.getRuntime().exec("atrace --list_categories");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    parseCategory(line);

                categoryCount = categoryDescriptions.size();
                // Example: if gfx is at index 0 and view at index 2 of categoryTags, the mask gets
                // bits 0 and 2 (value 5) and selectedTags becomes " gfx view ". Tags this device
                // does not list are skipped, and the order follows defaultTags, not the list.
                for(int i=0; i<defaultTags.length;i++){
                    if(categoryTags.contains(defaultTags[i])) {
                        tagMask |= 1L << categoryTags.indexOf(defaultTags[i]);
                        selectedTags += defaultTags[i] + " ";
                    }
                }
                //check errors
                reader.close();
                // The error stream is read only after standard output ends. Its lines are logged
                // and do not undo what was already parsed.
                reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((line = reader.readLine()) != null) {
                    Log.e("CommonSystrace", "Command return errors: " + line);
                }
                reader.close();
                // waitFor runs after both streams are drained. A nonzero exit status is only
                // logged.
                int processStatus = process.waitFor();
                if (processStatus != 0) {
                    Log.e("CommonSystrace", String.format("Run shell command: %s, status: %s",
                            "atrace --list_categories", processStatus));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The normal path has already closed this reader, and closing a closed
                // BufferedReader again has no effect. So this matters only when an exception cut
                // the read short.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            try {
                categoryDescriptions = new ArrayList<>();
                categoryTags = new ArrayList<>();
                // The asset is read through the application context, so this branch needs no
                // Activity.
                AssetManager assets = ApplicationImpl.getAppContext().getResources().getAssets();
                InputStream input = assets.open("list_categories");
                InputStreamReader streamReader = new InputStreamReader(input);
                reader = new BufferedReader(streamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    parseCategory(line);
                }

                categoryCount = categoryDescriptions.size();
                for(int i=0; i<defaultTags.length; i++) {
                    if(categoryTags.contains(defaultTags[i])) {
                        tagMask |= 1L << categoryTags.indexOf(defaultTags[i]);
                        selectedTags += defaultTags[i] + " ";
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if(reader != null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null list means loadCategories has not run. Once loaded, every caller gets the same list
     * object.
     */
    public static ArrayList<String> getCategoryDescriptions() {
        if (categoryDescriptions == null)
            loadCategories();
        return categoryDescriptions;
    }

    /**
     * A count of 0 is treated as not loaded, so an empty category source leads to a new load on
     * each call.
     */
    public static int getCategoryCount() {
        if (categoryCount == 0)
            loadCategories();
        return categoryCount;
    }

    public static ArrayList<String> getCategoryTags() {
        if (categoryTags == null)
            loadCategories();
        return categoryTags;
    }

    /**
     * Each line must contain a hyphen, otherwise parts[1] throws ArrayIndexOutOfBoundsException.
     * For example, "gfx - Graphics" gives tag "gfx" and description "Graphics". Text after a
     * second hyphen is dropped.
     */
    private static void parseCategory(String category) {
        String[] parts = category.split("-");
        categoryTags.add(parts[0].trim());
        categoryDescriptions.add(parts[1].trim());
    }
}
