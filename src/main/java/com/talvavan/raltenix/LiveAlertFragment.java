package com.talvavan.raltenix;

import android.preference.PreferenceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

import app.raltenix.support.BackgroundTask;

public class LiveAlertFragment extends Fragment {

    LiveTask liveTask=null;
    
    // AlertListActivity getAlertListActivity()
    AlertListActivity getAlertListActivity()
    {
        return (AlertListActivity)getActivity();
    }

    // onViewCreated
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // let derived
        super.onViewCreated(view,savedInstanceState);
        
        // locate back button
        ImageButton backButton=view.findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // request return
                getAlertListActivity().showStatusFragment();
            }
        });

        // create live task
        liveTask=new LiveTask(view);

        // and start it
        liveTask.execute();
    }

    // onAttach
    @Override
    public void onAttach(Context ctx)
    {
        // let derived
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // let derived
        super.onCreate(savedInstanceState);
    }

    // onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_live,container,false);
    }

    @Override
    public void onDestroyView() {

        // kill thread
        if (liveTask!=null) {

            // cancel it
            liveTask.cancel(true);
        }

        // clear it
        liveTask=null;

        // let derived
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        // let derived
        super.onDetach();
    }

    /////////////////////////////////////////////////////////////////////////
    //  LiveTask
    /////////////////////////////////////////////////////////////////////////

    class LiveTask extends BackgroundTask<Void,LiveTask.AlertItem,Void> {

        String gatesFilter="",serverAddress="",userName="",authToken="";
        int httpPort=8080;
        boolean useHttps=false;
        boolean useConnectionService=false;
        Context context=null;
        ImageView imageView=null;
        TextView titleView=null;
        TextView subtitleView=null;
        Map lastPlateByCamera=new HashMap();

        // AlertItem
        public class AlertItem {

            // class fields
            Bitmap image;
            String title;
            String subtitle;

            // AlertItem
            AlertItem(String title,String subtitle)
            {
                this.title=title;
                this.subtitle=subtitle;
            }
        }

        // LiveTask constructor
        LiveTask(View view)
        {
            // get picture and captions
            imageView =view.findViewById(R.id.alert_image);
            titleView = view.findViewById(R.id.alert_title);
            subtitleView = view.findViewById(R.id.alert_subtitle);

            // get context
            context=LiveAlertFragment.this.getActivity();
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);

            // get command arguments from shared preferences
            httpPort=Integer.parseInt(prefs.getString("http_port","8080"));

//remove spaces from server address...
            serverAddress=prefs.getString("server_address","").trim();
            useConnectionService=prefs.getBoolean("use_connection_service",false);
            useHttps=prefs.getBoolean("use_https",false);
            userName=UserSession.getUserName();
            authToken=UserSession.getAuthToken();

            // build proxied address
            if(prefs.getBoolean("use_connection_service",false)) {

                // force https
                useHttps=true;

                // calculate proxied address
                serverAddress="cps-"+prefs.getString("server_id","").trim()+".relay.example";

                // get port
                httpPort=8999;
            }
            
            // gates filter
            gatesFilter=prefs.getString("gates_filter","*").trim();

            // if empty
            if (gatesFilter.isEmpty()) {

                // pick wildcard
                gatesFilter="*";
            }
        }

        // onPreExecute
        @Override
        protected void onPreExecute()
        {
        }

        // doInBackground
        @Override
        protected Void doInBackground(Void... arguments)
        {
            // stream alerts
            return streamAlerts(arguments);
        }

        // onProgressUpdate
        @Override
        protected void onProgressUpdate(AlertItem... progress)
        {
            showAlert(progress);
        }

        // onPostExecute
        @Override
        protected void onPostExecute(Void result) {

            // process
            onFinished(result);
        }

        // onFinished
        protected void onFinished(Void result)
        {
        }

        // readFrameLength
        int readFrameLength(byte[] data)
        {
            int outVal=0;

            outVal=(data[0]&0xff)<<24;
            outVal+=(data[1]&0xff)<<16;
            outVal+=(data[2]&0xff)<<8;
            outVal+=(data[3]&0xff);

            return outVal;
        }

        // streamAlerts
        protected Void streamAlerts(Void... arguments)
        {
            // loop until cancelled
            while(!isCancelled()) {

                // the connection of this pass, closed when the pass ends
                Socket socket = null;

                // catch network errors
                try
                {
                    // get socket for connection
                    AlertService.RequestParams params = AlertService.RequestParams.forType("live");
                    params.host=serverAddress;
                    params.port=httpPort;
                    params.proxied = useConnectionService;
                    params.useTls = useHttps;
                    params.serverRequest = AlertService.fetchServerId(context);
                    params.cameraWanted = gatesFilter;
                    params.username = UserSession.getUserName();
                    params.password = UserSession.getAuthToken();

                    // get socket from connection result
                    socket = AlertService.openConnection(context,params).socket;

                    // get out on error
                    if (socket == null) {

                        // get out
                        return null;
                    }

                    // send request over connection (secured or not)
                    if (socket != null) {

                        // say so
                        Log.i("LiveThread", "Connected");

                        // create a stream on socket
                        InputStream socketInputStream = socket.getInputStream();

                        // create a data input stream on socket stream
                        DataInputStream socketDataInputStream = new DataInputStream(socketInputStream);

                        // get output stream from socket
                        OutputStream output = socket.getOutputStream();

                        // send prepared request to socket server
                        String request = AlertService.buildRequest(context, "live", userName, authToken, gatesFilter);

                        // override buffer size
                        socket.setSendBufferSize(request.length() - 1);

                        // send request
                        output.write(request.getBytes());

                        int resendCount = 0;

                        // loop until cancelled
                        while (!isCancelled()) {

                            // alert item
                            AlertItem item = null;

                            // catch read errors
                            try {

                                // read 4 bytes, the end of stream throws and reconnects
                                byte[] header = new byte[4];
                                socketDataInputStream.readFully(header, 0, 4);

                                // if reply header
                                if (header[0] == 'H' && header[1] == 'T' && header[2] == 'T' && header[3] == 'P') {

                                    // say so
                                    Log.i("LiveTask", "http reply -> something wrong");

                                    // read rest
                                    byte[] buffer = new byte[1024];
                                    socketDataInputStream.read(buffer);

                                    // publish to user
                                    publishProgress(new AlertItem(new String(buffer), ""));

                                    // sleep a little before retry...
                                    Thread.sleep(1000);

                                    // reconnect
                                    break;
                                }

                                // get length
                                int length = readFrameLength(header);

                                // say so
                                Log.i("LiveTask", "New data: " + length);

                                // reject malformed length
                                if (length < 0) {
                                    throw new IOException("invalid frame length: " + length);
                                }

                                // get here, growing as data arrives
                                ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
                                byte[] chunk = new byte[8192];
                                int offset = 0;

                                // read whole packet
                                while (offset < length) {

                                    // get bytes in
                                    int newBytesRead = socketDataInputStream.read(chunk, 0, Math.min(chunk.length, length - offset));

                                    // If error, get out
                                    if (newBytesRead < 0) {
                                        break;
                                    }

                                    // store bytes read
                                    packetStream.write(chunk, 0, newBytesRead);

                                    // Increment the offset by the number of bytes read each time
                                    offset += newBytesRead;
                                }

                                // collected packet
                                byte[] packet = packetStream.toByteArray();

                                // convert to string
                                String data = new String(packet);

                                // say so
                                Log.i("LiveTask", data);

                                // if json
                                if (data.startsWith("{")) {

                                    // convert
                                    JSONObject json = new JSONObject(data);

                                    // retrieve values
                                    String cameraName = json.getString("CAMERANAME");
                                    String carPlate = json.getString("CARPLATE");

                                    // get last plate for this camera
                                    String lastPlate=(String)lastPlateByCamera.get(cameraName);

                                    // update map
                                    lastPlateByCamera.put(cameraName,carPlate);

                                    // if last plate is the same
                                    if (lastPlate!=null && lastPlate.equals(carPlate)) {

                                        // log
                                        Log.d("LiveTask","ignore same carplate notification");

                                        // skip
                                        continue;
                                    }

                                    // get base64 image data
                                    String fileContent = json.optString("FILE_CONTENT");

                                    // catch wrong image data errors
                                    try {

                                        // decode
                                        byte[] decoded = Base64.decode(fileContent,Base64.NO_WRAP);

                                        // create item
                                        item = new AlertItem(cameraName, carPlate);

                                        // convert to bitmap
                                        item.image = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

                                        // publish to user
                                        publishProgress(item);
                                    }
                                    catch (Throwable e) {

                                        // say so
                                        Log.i("LiveTask", "invalid live image data");
                                    }
                                } else {

                                    // say so
                                    Log.i("LiveTask", "http data...");
                                }

                                // wait for next packet
                                continue;
                            }
                            catch (SocketTimeoutException e) {

                                // read timed out, re-send request below
                            }
                            catch (SSLHandshakeException e) {

                                // handled by the connection handler
                                throw e;
                            }
                            catch (Throwable e) {

                                // print
                                e.printStackTrace();

                                // break
                                break;
                            }

                            // if already re-sent once
                            if (resendCount != 0) {

                                // try to re-open
                                break;
                            }

                            // catch errors
                            try {

                                // re-send notify message
                                output.write(AlertService.buildRequest(context, "live", userName, authToken, gatesFilter).getBytes());

                                // advance counter
                                resendCount++;
                            }
                            catch (SSLHandshakeException e) {

                                // handled by the connection handler
                                throw e;
                            }
                            catch (Throwable e) {

                                // print
                                e.printStackTrace();

                                // break
                                break;
                            }
                        }
                    }
                }
                catch(SSLHandshakeException e)
                {
                    // catch notify errors
                    try
                    {
                        // say so
                        Log.e("LiveTask","unable to start secure connection");

                        // handshake exception
                        publishProgress(new AlertItem("SSL error",""));

                        // sleep a little before retry...
                        Thread.sleep(1000);
                    }
                    catch(Throwable t)
                    {
                        // print
                        t.printStackTrace();

                        // get out
                        return null;
                    }
                }
                catch(Throwable e)
                {
                    // print and retry
                    e.printStackTrace();
                }
                finally
                {
                    // close the connection before reconnecting or leaving
                    try { if (socket != null) socket.close(); } catch (IOException e) { }
                }
            }

            // get out
            return null;
        }

        // showAlert
        protected void showAlert(AlertItem ... arguments)
        {
            // get alert
            if (arguments==null) {

                // get out
                return;
            }

            // get first element
            AlertItem item = arguments[0];

            // validate alert
            if (item==null) {

                // get out
                return;
            }

            // validate imageview
            if (imageView==null) {

                // get out
                return;
            }

            // if nothing to show
            if (item.image==null) {

                // set error color
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));

                // get string
                if (item.title.contains("401 Unauthorized")) {

                    // replace with auth error
                    titleView.setText(R.string.string_unauth_error);
                }
                else if (item.title.contains("403 Forbidden")) {

                    // replace with blocked error
                    titleView.setText(R.string.string_forbidden_error);
                }
                else if (item.title.contains("SSL error")) {

                    // replace with ssl error
                    titleView.setText(R.string.string_ssl_error);
                } else {

                    // replace with error
                    titleView.setText(R.string.string_server_error);
                }
            }
            else {

                // set image
                imageView.setImageBitmap(item.image);

                // set title and subtitle
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context,R.color.black));
                titleView.setText(item.title.replace('_',' '));
                subtitleView.setText(item.subtitle);
            }
        }
    }
}
