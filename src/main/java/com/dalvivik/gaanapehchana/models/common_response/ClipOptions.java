package com.dalvivik.gaanapehchana.models.common_response;

import com.google.gson.annotations.SerializedName;

/**
 * One answer choice of a clip. The right one has clipCorrectOption "c".
 */
public class ClipOptions {

    @SerializedName("ClipOptionDesc")
    public String clipOptionDesc;
    @SerializedName("ClipCorrectOption")
    public String clipCorrectOption;

}
