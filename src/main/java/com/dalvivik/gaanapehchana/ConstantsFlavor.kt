package com.dalvivik.gaanapehchana

/**
 * Server addresses. BASE_URL comes from the "gaanapehchana.server" setting and must end with "/".
 */
object ConstantsFlavor {
    @JvmField val BASE_URL: String = System.getProperty("gaanapehchana.server", "http://localhost:8089/")
    @JvmField val CLIPS_URL = BASE_URL + "clips/"
    @JvmField val SONGS_URL = BASE_URL + "songs/"
    @JvmField val BLOG_URL = BASE_URL + "blog"
    @JvmField val ABOUT_US_URL = BASE_URL + "about-us"
}
