/*
 * Static helpers for app assets: one reads a text asset as a list of lines, one parses an XML
 * string resource file into a name-to-text map, and join concatenates strings with a separator.
 * The asset readers catch their errors, so callers get a possibly partial or empty result instead
 * of an exception.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    /**
     * Reads UTF-8 lines without their line terminators; on any exception it returns the lines read
     * so far, possibly none.
     */
    public static List<String> readFileFromAssets(String filename, Context context) {

        List<String> stringArrayList = new ArrayList<String>();

        StringBuilder buf = new StringBuilder();
        try {
            InputStream asset = context.getAssets().open(filename);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(asset, "UTF-8"));


            String mLine = in.readLine();
            while (mLine != null) {
                stringArrayList.add(mLine);
                mLine = in.readLine();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return stringArrayList;
    }

    /**
     * Pairs each start tag's "name" attribute with the text that follows it, so an entry named
     * "title" with the text Hi gives "title" → "Hi". Any name containing "font" goes to the single
     * key "font_size", and only if it also contains "tablet" on tablets or "phone" elsewhere; the
     * last match wins.
     */
    public static HashMap readLanguageFileFromAssets(String filename, Context context) {
        HashMap languageDictionary = new HashMap<String, String>();
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try (InputStream languageFile = context.getAssets().open(filename)) {
            xmlPullParser.setInput(languageFile, "UTF-8");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                if (event == XmlPullParser.START_TAG) {

                    try {
                        String name = xmlPullParser.getAttributeValue(null, "name");
                        // Moves the parser onto the tag's content; a tag whose content is not
                        // text, or that has no name, adds nothing.
                        int next = xmlPullParser.next();

                        if (next == XmlPullParser.TEXT) {
                            if (name != null) {
                                if (name.contains("font")) {
                                    if (context.getResources().getBoolean(R.bool.is_tablet)) {
                                        if (name.contains("tablet")) {
                                            languageDictionary.put("font_size", xmlPullParser.getText());
                                        }
                                    } else if (!context.getResources().getBoolean(R.bool.is_tablet)) {
                                        if (name.contains("phone")) {
                                            languageDictionary.put("font_size", xmlPullParser.getText());
                                        }
                                    }
                                } else {
                                    languageDictionary.put(name, xmlPullParser.getText());
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }

                } else if (event == XmlPullParser.END_TAG) {
                    // Parsing stops at the closing resources tag and returns the map built so far.
                    if (xmlPullParser.getName().equalsIgnoreCase("resources")) {
                        return languageDictionary;
                    }
                }

                event = xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        return languageDictionary;
    }

    /**
     * The separator is added only before the second and later items, so ["a","b","c"] with ","
     * gives "a,b,c"; a null or empty list gives "".
     */
    public static String join(List<String> list, String delim) {

        StringBuilder sb = new StringBuilder();

        String loopDelim = "";

        if(list == null) {
            return "";
        }

        for(String s : list) {
            sb.append(loopDelim);
            sb.append(s);
            loopDelim = delim;
        }

        return sb.toString();
    }


}
