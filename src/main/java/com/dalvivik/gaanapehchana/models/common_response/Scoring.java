package com.dalvivik.gaanapehchana.models.common_response;

import com.google.gson.annotations.SerializedName;

/**
 * Points per clip level as text; bonus 1 doubles them during the first half of a clip.
 */
public class Scoring {

    @SerializedName("bonus")
    public Integer bonus;
    @SerializedName("sa")
    public String sa;
    @SerializedName("re")
    public String re;
    @SerializedName("ga")
    public String ga;
    @SerializedName("ma")
    public String ma;
    @SerializedName("pa")
    public String pa;

}
