/*
 * Holds one app's catalog record. It is filled either by hand or from a JSON object that maps keys
 * such as "package", "updatetime" and "suggest" onto fields. The selected, upgradable and isNewer
 * flags are UI state that no JSON key sets. Equality and hashing use only package name, name,
 * version, download count and category.
 */
package com.android.appshare;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements Serializable {
	
    /**
     * A fixed serialVersionUID lets serialized instances be read back as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = -6342242813272553544L;
    
    public String packageName = "";
	public String name = "";
	public int version;
	public int download;
	public String category = "";
	public String description = "";
	public int order;
    public String updateTime = "";
    public int suggest;
    public int removed;
    public int status;
    
    // 用于应用是否被选中
    public boolean selected;
    // 用于判断应用是否可更新
    public boolean upgradable;
    public boolean isNewer;
	
	public AppInfo(){
	}
	
    /**
     * getString and getInt throw JSONException when a key is missing or has the wrong type. The
     * three opt calls instead yield an empty string or 0, so category, description and order may
     * be absent.
     */
    public AppInfo(JSONObject theJsonObj) throws JSONException {
        this.packageName = theJsonObj.getString("package");
        this.name = theJsonObj.getString("name");
        this.version = theJsonObj.getInt("version");
        this.download = theJsonObj.getInt("download");
        this.category = theJsonObj.optString("category"); // may not exist
        this.description = theJsonObj.optString("description"); // may not exist
        this.order = theJsonObj.optInt("order"); // may not exist
        this.updateTime = theJsonObj.getString("updatetime");
        this.suggest = theJsonObj.getInt("suggest");
        this.removed = theJsonObj.getInt("removed");
        this.status = theJsonObj.getInt("status");
    }
	
    @Override
    public int hashCode() {
        // Uses only the fields compared in equals, so equal objects hash alike; a null
        // packageName, name or category throws here.
        return this.packageName.hashCode() ^ this.name.hashCode() ^ this.download ^ this.version
                ^ this.category.hashCode();
    }

    @Override
    public boolean equals(Object theObject) {
        // instanceof is false for null, so equals(null) returns false without reaching the field
        // comparisons.
        if (!(theObject instanceof AppInfo)) {
            return false;
        }

        boolean result = false;
        AppInfo anAppInfo = (AppInfo) theObject;
        // description, order, updateTime, suggest, removed, status and the UI flags are ignored,
        // so two records differing only in status are equal.
        if(this.packageName.equals(anAppInfo.packageName)
                && this.name.equals(anAppInfo.name)
                && this.version == anAppInfo.version
                && this.download == anAppInfo.download
                && this.category.equals(anAppInfo.category)) {
            result = true;
        }
        return result;
    }
	
	@Override
	public String toString() {
		return name;
	}
}
