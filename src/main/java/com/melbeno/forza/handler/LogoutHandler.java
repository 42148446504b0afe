/*
 * Retires a session token by sending it as the source parameter to the logout service through
 * buildLogoutURL. It has no activity and overrides no tag callbacks.
 */
package com.melbeno.forza.handler;

import java.util.HashMap;
import java.util.Map;

public class LogoutHandler extends AbstractHandler {
   public static final String WEB_SERVICE = "/mwa_ws/user.svc/logout";

   private static final String SOURCE_PARAM = "source";

   private String mTokenToRetire;

   public LogoutHandler(String tokenToRetire) {
      // a background job
      super(null);
      mTokenToRetire = tokenToRetire;
      this.uniqueIdentifier = WEB_SERVICE;
   }

   @Override
   public String getRequestUrl() {
      Map<String, String> postData = new HashMap<>();
      postData.put(SOURCE_PARAM, mTokenToRetire);
      return buildLogoutURL(WEB_SERVICE, postData);
   }

   @Override
   public boolean processResponse() {
      // Reports false whatever the server answered.
      return false;
   }
}
