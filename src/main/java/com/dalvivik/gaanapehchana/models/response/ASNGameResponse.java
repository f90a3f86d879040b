/*
 * Game response model that adds a demo flag, scoring, interval, length and a list of Clips to the
 * error and message inherited from BaseResponse. The boxed isDemo stays null when its key is
 * absent, while the primitive interval and length default to 0.
 */
package com.dalvivik.gaanapehchana.models.response;

import com.dalvivik.gaanapehchana.models.common_response.Clips;
import com.dalvivik.gaanapehchana.models.common_response.Scoring;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ASNGameResponse extends BaseResponse {

    @SerializedName("is_demo")
    public Integer isDemo;

    @SerializedName("scoring")
    public Scoring scoring;

    @SerializedName("interval")
    public int interval;

    @SerializedName("length")
    public float length;

    @SerializedName("clips")
    public List<Clips> clips;

}
