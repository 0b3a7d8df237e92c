/*
 * Tests the HBJT bridge: the provider dispatching a serialized schema to a method of the local
 * class, the consumer posting over HTTP and carrying the session cookie, the text encoding of
 * objects, and the JSF entry points getOutput and access. A nested Controller supplies the methods
 * to dispatch to, and schema builds envelopes. facesRequest installs a mocked FacesContext whose
 * session map and init parameter feed the controller, and endFacesRequest clears it after each
 * test.
 */
package cl.mc3d.crossover.soa.common;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import org.junit.After;
import org.junit.Test;

public class HBJTTest {
    public static class Controller extends HBJT {
        public Controller() {
            setLocalClass(Controller.class);
        }

        @Registrar
        public Schema count(Schema in) {
            // Unboxes the counter without a null check, so callers must seed calls in the provider
            // context first; the access test seeds 1.
            addProviderContext("calls", (Integer) getProviderContext("calls") + 1);
            // Expects a map message with a name entry, as built from web parameters; name Ana with
            // the counter at 2 gives Ana 2.
            return schema(in.getProcess(), in.getDocument(), ((Map) in.getMessage()).get("name") + " " + getProviderContext("calls"));
        }

        @Registrar
        public Schema greet(Schema in) {
            return schema(in.getProcess(), in.getDocument(), "Hello " + in.getMessage());
        }

        public Schema plain(Schema in) {
            return in;
        }
    }

    static Schema schema(String process, String document, Object message) {
        Schema schema = new Schema();
        schema.setProcess(process);
        schema.setDocument(document);
        schema.setMessage(message);
        return schema;
    }

    static Schema serve(String inbound) {
        HBJT hbjt = new HBJT();
        hbjt.setLocalClass(Controller.class);
        return HBJT.stringToSchema(hbjt.provider(inbound));
    }

    @Test
    public void providerRoutesToTheRegisteredMethod() {
        Schema out = serve(new HBJT().schemaToString(schema("greet", "7", "Ana")));
        assertEquals("Hello Ana", out.getMessage());
        assertEquals("7", out.getDocument());
    }

    @Test
    public void providerAnswersNotFoundForUnregisteredOrUndecodableInput() {
        // plain exists but is not registered, so the reply keeps process and document and carries
        // Not found! as the message.
        Schema plain = serve(new HBJT().schemaToString(schema("plain", "8", "Ana")));
        assertEquals(Arrays.asList("plain", "8", "Not found!"),
                Arrays.asList(plain.getProcess(), plain.getDocument(), plain.getMessage()));
        // For text that is not a schema, the reply puts the raw input into document.
        Schema garbage = serve("no schema");
        assertEquals("no schema", garbage.getDocument());
        assertEquals("Not found!", garbage.getMessage());
        // A File payload is answered with Not found! even though greet is registered, so the
        // payload type alone decides the rejection here.
        Schema notAllowed = serve(new HBJT().schemaToString(schema("greet", "9", new File("Ana"))));
        assertEquals("Not found!", notAllowed.getMessage());
    }

    @Test
    public void consumerPostsTheSchemaAndSendsBackTheSessionCookie() throws Exception {
        final List<String> cookies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Mimics the endpoint: the first body line is the form field inboundSchema holding the
        // URL-encoded schema, the real Controller answers it, and each request's Cookie header is
        // recorded.
        server.createContext("/hbjt.xhtml", exchange -> {
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "utf-8")).readLine();
            String inbound = URLDecoder.decode(body.substring("inboundSchema=".length()), "utf-8");
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] reply = new Controller().provider(inbound).getBytes();
            // Every reply sets the same cookie, so the second request's Cookie can only come from
            // the metadata of the first.
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            HBJT client = new HBJT();
            client.setRemotePath("http://127.0.0.1:" + server.getAddress().getPort() + "/hbjt.xhtml");
            Schema first = client.consumer(schema("greet", "1", "Ana"));
            assertEquals("Hello Ana", first.getMessage());
            // Response headers come back as metadata, a map from header name to a list of values,
            // with the key spelled Set-cookie.
            assertEquals(Arrays.asList("JSESSIONID=abc; Path=/"), ((Map) first.getMetadata()).get("Set-cookie"));
            Schema next = schema("greet", "2", "Bob");
            next.setMetadata(first.getMetadata());
            assertEquals("Hello Bob", client.consumer(next).getMessage());
            // The first request carries no Cookie; the second carries only the name=value part,
            // without the Path attribute.
            assertEquals(Arrays.asList(null, "JSESSIONID=abc"), cookies);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void consumerReturnsTheErrorWhenNothingListens() throws Exception {
        int port;
        // Binds a free port and releases it at once, so nothing listens there when the consumer
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HBJT client = new HBJT();
        client.setRemotePath("http://127.0.0.1:" + port + "/hbjt.xhtml");
        Schema out = client.consumer(schema("greet", "3", "Ana"));
        assertEquals("greet", out.getProcess());
        assertEquals("3", out.getDocument());
        // A connection failure comes back as the message instead of being thrown, with process and
        // document kept.
        assertTrue(out.getMessage() instanceof ConnectException);
    }

    @Test
    public void objectsRoundTripThroughText() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", "Ana");
        assertEquals(map, HBJT.String2Object(HBJT.Object2String(map)));
        // Undecodable text yields null rather than an exception.
        assertNull(HBJT.String2Object("not base64!"));
    }

    /**
     * setCurrentInstance is protected in FacesContext, so this subclass lets the test reach it.
     */
    abstract static class CurrentFaces extends FacesContext {
        static void set(FacesContext faces) {
            setCurrentInstance(faces);
        }
    }

    /**
     * Returns the request mock so callers can stub its parameters.
     */
    static HttpServletRequest facesRequest(Map<String, Object> session, String controller) {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getRequest()).thenReturn(request);
        when(external.getSessionMap()).thenReturn(session);
        when(external.getInitParameter("HBJTController")).thenReturn(controller);
        CurrentFaces.set(faces);
        return request;
    }

    @After
    public void endFacesRequest() {
        // Clearing the current instance keeps one test's mocks from reaching the next.
        CurrentFaces.set(null);
    }

    @Test
    public void accessServesTheRequestParametersThroughTheController() {
        Map<String, Object> session = new HashMap<>();
        // After one count call this same map holds 2, showing the provider context is the session
        // map here.
        session.put("calls", 1);
        HttpServletRequest request = facesRequest(session, Controller.class.getName());
        // Without an inboundSchema parameter, getOutput builds the schema from the request
        // parameters: process and document fill the envelope and name ends up in the map message.
        when(request.getParameterNames()).thenReturn(Collections.enumeration(Arrays.asList("process", "document", "name")));
        when(request.getParameter("process")).thenReturn("count");
        when(request.getParameter("document")).thenReturn("9");
        when(request.getParameter("name")).thenReturn("Ana");
        Schema out = HBJT.stringToSchema((String) new HBJT().getOutput());
        assertEquals(Arrays.asList("count", "9", "Ana 2"), Arrays.asList(out.getProcess(), out.getDocument(), out.getMessage()));
        assertEquals(2, session.get("calls"));

        request = facesRequest(session, Controller.class.getName());
        // Names prefixed with a form id and written in another case (form:Process) still match,
        // and the counter goes on from 2 to 3.
        when(request.getParameterNames()).thenReturn(Collections.enumeration(Arrays.asList("form:Process", "form:document", "form:name")));
        when(request.getParameter("form:Process")).thenReturn("count");
        when(request.getParameter("form:document")).thenReturn("10");
        when(request.getParameter("form:name")).thenReturn("Bob");
        out = HBJT.stringToSchema((String) new HBJT().getOutput());
        assertEquals(Arrays.asList("count", "10", "Bob 3"), Arrays.asList(out.getProcess(), out.getDocument(), out.getMessage()));
    }

    @Test
    public void accessPassesTheInboundSchemaOnAndNeedsAController() {
        HBJT hbjt = new HBJT();
        String inbound = hbjt.schemaToString(schema("greet", "5", "Ana"));
        // A whole encoded schema in the inboundSchema parameter is handed to the controller named
        // by the HBJTController init parameter.
        when(facesRequest(new HashMap<>(), Controller.class.getName()).getParameter("inboundSchema")).thenReturn(inbound);
        assertEquals("Hello Ana", HBJT.stringToSchema((String) hbjt.access()).getMessage());
        when(facesRequest(new HashMap<>(), null).getParameter("inboundSchema")).thenReturn(inbound);
        // With no controller configured, access returns null.
        assertNull(hbjt.access());
    }
}
