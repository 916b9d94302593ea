/*
 * Gson model of update.json, as returned by UpdateApi.getVersion. The annotations map name and
 * code to their JSON keys, while date and releaseNotes match keys of the same names.
 */
package ru.fenlalio.cordovaplugin.update_manager;

import com.google.gson.annotations.SerializedName;

public class Version {
    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private Integer code;
    private String date;

    public Version(String _versionName, Integer _versionCode, String _versionDate, String _releaseNotes) {
        this.name = _versionName;
        this.code = _versionCode;
        this.date = _versionDate;
        this.releaseNotes = _releaseNotes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Although declared last, Gson reads it like the other fields, from the key releaseNotes.
     */
    private String releaseNotes;
}
