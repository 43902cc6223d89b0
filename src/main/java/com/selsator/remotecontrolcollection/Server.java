/*
 * A plain record of one saved server as SqlHelper stores it; id comes from the database row, and
 * connections starts at 0 for a new server.
 */
package com.selsator.remotecontrolcollection;

import java.util.Date;

public class Server {
    public int id;
    public String name;
    public String ip;
    public int connections = 0;
    // Never null; time 0 means never connected.
    public Date lastConnection = new Date(0);

    public Server() {
    }

    public Server(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
