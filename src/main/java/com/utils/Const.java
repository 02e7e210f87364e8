package com.utils;

/**
 * Connection settings; IP, PORT and SERVER can be set with the system properties im.ip, im.port and
 * im.server. CHARSET names the same encoding that the handlers use to decode packet
 * bodies.
 */
public interface Const {

    //服务器ip
      String IP = System.getProperty("im.ip", "203.0.113.10");

    //服务器端口
    int PORT = Integer.getInteger("im.port", 5678);

    //编码
    String CHARSET = "utf-8";

    /**
     * 服务地址
     */
    String SERVER = System.getProperty("im.server", "https://server.example");

}
