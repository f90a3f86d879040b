/*
 * Groups notification preferences into four categories, each holding email, SMS and push values as
 * Ints that default to zero; the category classes are inner, so building one needs an outer
 * instance.
 */
package com.dalvivik.gaanapehchana.models

class NotificationSettings {
    var blog = Blog()

    var tmk_game = Tmk_game()

     var mlb_position = Mlb_position()

    var system_messages = System_messages()

    inner class System_messages( var email: Int=0,var sms: Int=0,var push: Int=0)

    inner class Mlb_position (var email: Int=0,var sms: Int=0,var push: Int=0)

    inner class Blog (var email: Int=0,var sms: Int=0,var push: Int=0)

    inner class Tmk_game ( var email: Int=0,var sms: Int=0,var push: Int=0)
}
