/*
 * Part of the start and the tests (stands in for the phone's network settings): starts the
 * stand-in backend once and points the app's URLs at it, so no run calls the hosts the code names.
 */
package standin;

import app.core.ApiConfig;

public class AppSetup {

    public static String useBackend() {
        String base = Backend.start();
        ApiConfig.baseUrl = base + "/mobile_api.php?method=";
        ApiConfig.gatewayUrl = base + "/transact3.asmx/";
        System.setProperty("brirato.devices.url", base + "/api/devices");
        System.setProperty("brirato.config.url", base + "/umcfg.xml");
        return base;
    }
}
