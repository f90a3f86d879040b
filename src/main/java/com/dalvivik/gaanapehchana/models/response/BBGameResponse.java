/*
 * Gson model of a BBG game answer. It adds the game's length, its scoring table and its list of
 * clips to the base response fields.
 */
package com.dalvivik.gaanapehchana.models.response;

import com.dalvivik.gaanapehchana.models.common_response.Clips;
import com.dalvivik.gaanapehchana.models.common_response.Scoring;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BBGameResponse extends BaseResponse {

    /**
     * Game length in minutes.
     */
    @SerializedName("length")
    public Long bbgLength;

    @SerializedName("scoring")
    public Scoring scoring;

    @SerializedName("clips")
    public List<Clips> clips;

}
