package com.dalvivik.gaanapehchana.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * This class is to keep the settings, each one as a value stored under an id.
 */
open class Settings : RealmObject() {

	/**
	 * The id is the primary key, so at most one stored setting exists per id.
	 */
	@PrimaryKey
	var id: Int = 0

	var value: String = ""

}
