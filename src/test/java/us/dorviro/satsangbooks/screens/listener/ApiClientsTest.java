package us.dorviro.satsangbooks.screens.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import us.dorviro.satsangbooks.screens.model.Data;

/**
 * The two Retrofit interfaces against a server that records each request and answers with reply.
 */
public class ApiClientsTest {
    private HttpServer server;
    private Retrofit retrofit;
    private String request;
    private String reply;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request = ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI() + " " + body, StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void appClientSendsItsRequestsAndReadsComments() throws Exception {
        RetrofitInterface api = retrofit.create(RetrofitInterface.class);
        reply = "{\"success\":true,\"data\":[{\"user_name\":\"Asha\",\"comment_text\":\"Good\",\"created_at\":\"2026-01-01\"}]}";
        Data page = api.getComments("me@x.example", "7", 10, 5).execute().body();
        assertEquals("GET /v1/comment/list?email=me@x.example&book_id=7&offset=10&limit=5 ", request);
        assertTrue(page.getSuccess());
        assertEquals("Asha", page.getComments().get(0).getUserName());
        assertEquals("Good", page.getComments().get(0).getCommentText());

        reply = "{\"success\":false,\"message\":\"Comment is required\"}";
        Data added = api.addComment("7", "me@x.example", "9876543210", "Me", "").execute().body();
        assertEquals("POST /v1/comment/add book_id=7&user_email=me@x.example&user_mobile=9876543210&user_name=Me&comment_text=", request);
        assertFalse(added.getSuccess());
        assertEquals("Comment is required", added.getMessage());

        reply = "{\"success\":true,\"data\":{\"books\":[]}}";
        assertTrue(api.getBookData().execute().body().toString().contains("books"));
        assertEquals("GET /v1/books/list ", request);
        assertEquals(reply, api.loginData("Me", "me@x.example", "t1").execute().body().string());
        assertEquals("POST /v1/default/login name=Me&email=me@x.example&token=t1", request);
        api.feedbackData("me@x.example", "bug", "98765", "text", "phone").execute().body().close();
        assertEquals("POST /v1/feedback/add email=me@x.example&type=bug&mobile=98765&comment=text&device_details=phone", request);
    }

    @Test
    public void readerClientSendsACorrection() throws Exception {
        reply = "{\"success\":true,\"server_error\":false,\"message\":\"Thanks\",\"data\":{\"id\":3}}";
        com.folioreader.model.Data data = retrofit.create(com.folioreader.api.RetrofitInterface.class)
                .addCorrection(7, "Chapter 2", "me@x.example", "98765", "Me", "typo", "fix").execute().body();
        assertEquals("POST /v1/correction/add book_id=7&cheptor_name=Chapter 2&email=me@x.example&mobile=98765&name=Me"
                + "&correction_text=typo&suggestion=fix", request);
        assertTrue(data.getSuccess());
        assertFalse(data.getServerError());
        assertEquals("Thanks", data.getMessage());
        assertTrue(data.getComments().toString().contains("id"));
    }
}
