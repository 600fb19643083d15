/*
 * Lists the recordings folder once when the screen opens. One background thread then posts every
 * file whose name starts with the user number followed by "-kids-" to the server's upload.php, one
 * at a time, over a single OkHttp client. Each line of the report pairs a file name with the
 * message parsed from the JSON answer, or "failed" when the request or parsing throws. The
 * finished text is set on the result view from the UI thread, with a fixed notice if no file
 * matched.
 */
package com.welsavio.sudakids.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.SaveData;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends this user's recordings from the recordings folder to the server and shows the server's
 * answer for each file.
 */
public class FileUpload extends BaseActivity {

    private static final String UPLOAD_URL = serverUrl + "/upload.php";

    TextView txtResult;
    PrefManager prefMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload);
        prefMan = new PrefManager(this);

        txtResult = findViewById(R.id.txtResult);
        ImageButton mList = findViewById(R.id.btnList);
        mList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A plain text prefix match: user number 7 gives "7-kids-", which matches "7-kids-a.mp3"
        // but not "17-kids-a.mp3".
        final String prefix = prefMan.getUserNo() + "-kids-";
        // listFiles returns null when the folder is missing or can't be read; the null check in
        // the thread turns that into the no-files notice.
        final File[] files = new File(StudyActivity.RECORDED_FILE).listFiles();
        // Android forbids network calls on the main thread, so the blocking uploads run here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                StringBuilder result = new StringBuilder();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith(prefix)) {
                            // Files go in listing order, which File.listFiles does not sort.
                            result.append(file.getName()).append(" : ").append(upload(client, file)).append("\n");
                        }
                    }
                }
                // An empty builder means no file matched or the folder gave nothing.
                final String text = result.length() == 0 ? "올릴 녹음 파일이 없습니다." : result.toString();
                // Views may only be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtResult.setText(text);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks until the server answers, and catches every exception, including network errors and a
     * body that is not the expected JSON, so one bad file never stops the others.
     */
    private String upload(OkHttpClient client, File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploaded_file", file.getName(), RequestBody.create(MediaType.parse("audio/mpeg"), file))
                .build();
        Request request = new Request.Builder().url(UPLOAD_URL).post(body).build();
        // try-with-resources closes the response and its body once the body has been read.
        try (Response response = client.newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), SaveData.class).getMessage();
        } catch (Exception e) {
            return "failed";
        }
    }
}
