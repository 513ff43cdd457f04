package com.norterix.qmote.wemo;

import android.util.Log;

import com.norterix.qmote.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * SSDP network search for UPnP enabled Wemo devices
 */
class SsdpSearchTask implements Runnable {
    final DeviceDiscovery discovery;
    final DeviceDiscovery.DiscoveryCallback callback;

    SsdpSearchTask(DeviceDiscovery discovery, DeviceDiscovery.DiscoveryCallback callback) {
        this.discovery = discovery;
        this.callback = callback;
    }

    @Override
    public void run() {
        DatagramSocket ssdpSocket = null;
        try {
            /*
             * Create a new UDP socket for multicasting a discovery request to the
             * SSDP port.
             */
            ssdpSocket = new DatagramSocket(null);
            ssdpSocket.setReuseAddress(true);
            ssdpSocket.setBroadcast(true);
            ssdpSocket.bind(new InetSocketAddress(1900));

            /* Create a discovery data packet to be sent multicast to the UPnP devices */
            String[] ssdpHost = System.getProperty("qmote.ssdpHost", "239.255.255.250:1900").split(":");
            InetAddress ia = InetAddress.getByName(ssdpHost[0]); // SSDP multicast address
            DeviceDiscovery.SearchRequest request = discovery.new SearchRequest();
            String msSearch = request.toString();

            /* Send multicast discovery packets on socket */
            ssdpSocket.send(new DatagramPacket(msSearch.getBytes(),
                    msSearch.length(), ia, Integer.parseInt(ssdpHost[1])));

            ssdpSocket.setSoTimeout(1000);
            Log.v("SSDPSocket", "wemo: sent");

            byte[] receiveData = new byte[1000];
            DatagramPacket receivePacket = new DatagramPacket(
                    receiveData, receiveData.length);

            /*
             * Receive responses until the socket times out and keep the LOCATION
             * url of every response that points at a Wemo ":49153/setup.xml".
             */
            while (true) {
                ssdpSocket.receive(receivePacket);
                String response = Logger.bytesToString(
                        Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()));
                if (response.contains(":49153/setup.xml")) {
                    int pos = response.indexOf("LOCATION: ");
                    int urlStart = pos + 10;
                    // the url runs to the end of the LOCATION line
                    int lineEnd = response.indexOf('\n', urlStart);
                    if (lineEnd < 0) {
                        lineEnd = response.length();
                    }
                    String location = response.substring(urlStart, lineEnd).replaceAll("(\\r|\\n)", "");
                    if (!WemoRegistry.getInstance().containsLocation(location)) {
                        WemoRegistry.getInstance().addLocation(location);
                    }
                    Log.i("SSDPSocket", location);
                }
            }

        }  // end of try statement
        catch (SocketTimeoutException ste) {
            Log.d("SSDPSocket", "Socket timeout: close");
            WemoUtil.discoverDevices();
            discovery.notifyResult(true, callback);
        } catch (Exception e) {
            Log.e("SSDPSocket", e.toString());
            discovery.notifyResult(false, callback);
        }
        finally {
            if (ssdpSocket != null) {
                ssdpSocket.close();
                Log.v("SSDPSocket", "Socket: close");
            }
        }
    }
}
