package com.utils;

/**
 * Connection settings. CHARSET names the same encoding that the handlers use to decode packet
 * bodies.
 */
public interface Const {

    //服务器ip
      String IP = "203.0.113.10";

    //服务器端口
    int PORT = 5678;

    //编码
    String CHARSET = "utf-8";

    /**
     * 服务地址
     */
    String SERVER = "https://server.example";

}
