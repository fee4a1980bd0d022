/*
 * Picks the base URL that DialogRequestTask prefixes to each request path, chosen by the static
 * useTestServer flag.
 */
package cn.com.prirarix.mohoosdklite.net;

public abstract class ServerConfig {


    public static boolean useTestServer = false;


    public static String getBaseUrl() {

        if (useTestServer) {
            return "http://192.168.201.59:8085/";
        } else {
            return "https://service.example/";
        }
    }

}
