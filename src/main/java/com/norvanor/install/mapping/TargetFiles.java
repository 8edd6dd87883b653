package com.norvanor.install.mapping;

import com.norvanor.util.Constants;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Represent a target files information. It can be a IAP file or resources file and a list of DEX files.
 */
public class TargetFiles {
    /**
     * The IAP file name, or null when resources and DEX files are used.
     */
    private final String iapFile;

    /**
     * The resource file name, or null when an IAP file is used.
     */
    private final String resFile;
    /**
     * The DEX file names for a target; empty when an IAP file is used.
     */
    private final ArrayList<String> dexFiles;

    /**
     * Constructor that accept a IAP file name.
     * @param iap the IAP file name.
     */
    public TargetFiles(String iap){
        if(iap == null){
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }

        this.iapFile = iap;
        this.resFile = null;
        // An IAP target keeps an empty DEX list, never null, so getAllFiles and serialize can
        // iterate it without a check.
        this.dexFiles = new ArrayList<String>();
    }

    /**
     * Constructor that accept the resources and DEX file names.
     * @param resFile the resources file name.
     * @param dexFiles  the DEX file names.
     */
    public TargetFiles(String resFile, ArrayList<String> dexFiles){
        // An empty DEX list is rejected as well. getDexFiles relies on at least one entry when it
        // strips the trailing separator.
        if(resFile == null || dexFiles == null || dexFiles.isEmpty()){
            throw new IllegalArgumentException("This method does not accept null parameters.");
        }
        this.iapFile = null;
        this.resFile = resFile;
        // The list is copied, so later changes to the caller's list do not affect this target.
        this.dexFiles = new ArrayList<String>(dexFiles);
    }

    /**
     * Return the resources files.
     * @return the resources file names.
     */
    public String getResourceFile(){
        // For an IAP target the IAP file itself serves as the resource file.
        return iapFile != null ? iapFile : resFile;
    }

    /**
     * The DEX files. The DEX file names are separated by ':'.
     *
     * @return the DEX files.
     */
    public String getDexFiles(){
        String toReturn;
        if(iapFile != null){
            // For an IAP target the single IAP file name is returned in place of a DEX path list.
            toReturn = iapFile;
        } else {
            //Separate the files with:
            StringBuilder builder = new StringBuilder();
            for(String dex : dexFiles){
                builder.append(dex).append(":");
            }
            toReturn = builder.toString();
            // This drops the trailing ':' added after the last entry. For example, ["a.dex",
            // "b.dex"] gives "a.dex:b.dex".
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }
        return toReturn;
    }

    /**
     * Return a list of all files, both resources and DEX files.
     * @return the list of all files, both resources and DEX files.
     */
    public ArrayList<String> getAllFiles(){
        ArrayList<String> toReturn = new ArrayList<String>();
        // The resource file always comes before the DEX files in the returned list.
        if(iapFile != null){
            toReturn.add(iapFile);
        }else {
            toReturn.add(resFile);
            toReturn.addAll(dexFiles);
        }
        return toReturn;
    }

    /**
     * Deserialize the object from a previous {@link #serialize()} method call.
     *
     * @param jsonString the JSON string representation of a TargetFiles object.
     *
     * @return the Target Files.
     * @throws RuntimeException if the JSON string does not contain valid data for a Target Files.
     */
    public static TargetFiles deserialize(String jsonString)
    {
        //Try to see if it is a well formatted JSON object. If not assume is IAP file and return it.
        JSONObject jsonTarget;
        // Input that is not a JSON object is taken as a plain IAP file name.
        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            jsonTarget = new JSONObject(tokener);
        } catch (JSONException e) {
            return new TargetFiles(jsonString);
        }

        //Deserialize the TargetFiles object.
        try {
            // A missing "resFile" or "dexFiles" key raises JSONException and becomes a
            // RuntimeException. An empty "dexFiles" array instead fails in the constructor with
            // IllegalArgumentException.
            TargetFiles toReturn;
            //Target files package values
            if(jsonTarget.has(Constants.JSON_TARGET_FILES_IAP)){//Check if the information corresponds to IAPs or extracted files.
                //IAP files
                toReturn =  new TargetFiles(jsonTarget.getString(Constants.JSON_TARGET_FILES_IAP));
            }else{
                //Resources
                String resFile = jsonTarget.getString(Constants.JSON_TARGET_FILES_RES);
                //Collection of DEX
                JSONArray dexFiles = jsonTarget.getJSONArray(Constants.JSON_TARGET_FILES_DEX);
                ArrayList<String> dexFileList = new ArrayList<String>();
                for(int i = 0; i < dexFiles.length(); i++){
                    dexFileList.add(dexFiles.getString(i));
                }

                toReturn = new TargetFiles(resFile, dexFileList);
            }
            return toReturn;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Serialize the object into a string representation of a JSON object.
     *
     * @return the string representation of the object.
     */
    public String serialize()
    {
        try {
            JSONObject jsonTarget = new JSONObject();

            //Target file options
            jsonTarget.put(Constants.JSON_TARGET_FILES_IAP, iapFile);
            // org.json drops a key whose value is null. Only the non-null field of iapFile and
            // resFile is written, which is what lets deserialize branch on has("iapFile").
            jsonTarget.put(Constants.JSON_TARGET_FILES_RES, resFile);

            //Collection of DEX files.
            JSONArray jsonDEXFiles = new JSONArray();
            if(dexFiles != null){
                for(String name : dexFiles){
                    jsonDEXFiles.put(name);
                }
            }
            jsonTarget.put(Constants.JSON_TARGET_FILES_DEX, jsonDEXFiles);

            return jsonTarget.toString();
        } catch (JSONException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
