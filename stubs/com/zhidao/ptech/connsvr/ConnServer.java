// Stand-in for the connection server: acks each frame that asks for it, to its sender, and relays it to every
// client, the sender included. Run: main(port).
package com.zhidao.ptech.connsvr;

import com.zhidao.ptech.connsvr.protocol.MogoConnsvr.Frame;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnServer {

    private final ServerSocket mServer;
    private final List<OutputStream> mClients = new CopyOnWriteArrayList<>();

    public ConnServer(int port) throws IOException {
        mServer = new ServerSocket(port);
        new Thread(this::accept).start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                OutputStream out = socket.getOutputStream();
                mClients.add(out);
                new Thread(() -> serve(socket, out)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(Socket socket, OutputStream out) {
        try (Socket s = socket) {
            Frame frame;
            while ((frame = Frame.parseDelimitedFrom(s.getInputStream())) != null) {
                if (frame.getHeader().getAck()) {
                    write(out, frame.toBuilder().clearBody().setAcked(true).build());
                }
                for (OutputStream client : mClients) {
                    write(client, frame);
                }
            }
        } catch (IOException e) {
            // the client is gone
        }
        mClients.remove(out);
    }

    public static void write(OutputStream out, Frame frame) throws IOException {
        synchronized (out) {
            frame.writeDelimitedTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new ConnServer(Integer.parseInt(args[0]));
    }
}
