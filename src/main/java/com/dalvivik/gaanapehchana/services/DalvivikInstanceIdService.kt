/*
 * When Firebase issues a new instance-ID token, schedules SendDeviceTokenJob rather than sending
 * the token inline.
 */
package com.dalvivik.gaanapehchana.services

import com.dalvivik.gaanapehchana.services.jobs.SendDeviceTokenJob
import com.google.firebase.iid.FirebaseInstanceIdService

class DalvivikInstanceIdService : FirebaseInstanceIdService() {

  override fun onTokenRefresh() {
    SendDeviceTokenJob.scheduleTaskForDeviceToken(this)
  }
}
