/*
 * Carries Schema objects between a web client and a server as Base64 text of Java-serialized data.
 * On the client side, consumer serializes a Schema, posts it as the inboundSchema form field to
 * remotePath and decodes the reply. On the server side, access takes that field or builds a Schema
 * from plain request parameters, then hands it to the provider of the class named by the
 * HBJTController init parameter. provider decodes it and lets router call the @Registrar method of
 * localClass whose name equals the Schema's process. Schemas are decoded through a stream that
 * resolves only Schema, classes directly in java.lang or java.util, and primitive element types.
 */
package cl.mc3d.crossover.soa.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

public class HBJT implements InterfaceHBJT {
    private Class localClass;
    private String remotePath;
    private  HashMap<Object, String> parameters=new HashMap<>();
    /**
     * In-memory store of Schemas keyed by uuid, held by this instance only, unlike the provider
     * context, which lives in the session.
     */
    private HashMap <String, Schema> hConsumerContext=null;
    private Long idDocument;
    private Object output;

    public HBJT() {
        if(hConsumerContext==null){hConsumerContext = new HashMap<>();}
    }
    //Datos a enviar para la respuesta
    public void addConsumerContext(String uuid, Schema message){
        hConsumerContext.put(uuid, message);
    }
    //Eliminar
    public void removeConsumerContext(String uuid){
        hConsumerContext.remove(uuid);
    }
    //Datos a enviar para la respuesta
    public Schema getConsumerContext(String uuid){
        return hConsumerContext.get(uuid);
    }
    //Agregar datos de sesion
    public void addProviderContext(String uuid, Object message){
        // Writes into the session map of the current JSF request, so it works only while a
        // FacesContext is active on the calling thread; later requests of the same session can
        // read the value back.
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(uuid, message);
    }
    //Datos de sesion
    public Object getProviderContext(String uuid){
        Object object=FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(uuid);
        return object;
    }
    //Cliente
    @Override
    public final Schema consumer(final Schema inboundSchema) {
        Schema outboundSchema = new Schema();
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(remotePath);
            urlc = (HttpURLConnection) url.openConnection();
            // Waits at most 60000 ms, that is 60 seconds, for reply data.
            urlc.setReadTimeout(60000);
            urlc.setAllowUserInteraction(true);
            urlc.setDoInput(true);
            // Asking for output makes HttpURLConnection send the request as a POST carrying the
            // form body written below.
            urlc.setDoOutput(true);
            
            //Cookie
            if(inboundSchema.getMetadata() instanceof java.util.Map){
                Map metadata=(Map)inboundSchema.getMetadata();
                List<String> cookie=null;
                for(Object header : metadata.keySet()){
                    if("Set-Cookie".equalsIgnoreCase((String) header)){cookie=(List) metadata.get(header);}
                }
                String jSessionId="";
                if(cookie!=null){
                    for(String data : cookie){
                        // Keeps only the name=value part before the first ';' and joins the parts
                        // with '; '; for example, Set-Cookie values "A=1; Path=/" and "B=2" give
                        // "A=1; B=2".
                        jSessionId+=(jSessionId.isEmpty()?"":"; ")+(data.contains(";")?data.substring(0, data.indexOf(";")):data);
                        // The header is overwritten on each pass with the growing string, so after
                        // the loop it holds every cookie.
                        urlc.setRequestProperty("Cookie", jSessionId);
                    }
                }
            }
            
            
            DataOutputStream output = new DataOutputStream(urlc.getOutputStream());
            String schemaString = schemaToString(inboundSchema);
            // The body is the form field inboundSchema, the same parameter name access reads on
            // the server side; URL-encoding keeps the '+', '/' and '=' of Base64 intact.
            output.writeBytes("inboundSchema="
                    + URLEncoder.encode(schemaString, "utf-8"));
            InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder data= new StringBuilder();
            String line=null;
            // Lines are joined without separators, which suits the reply because the basic Base64
            // encoder emits no line breaks.
            while((line=reader.readLine())!=null){data.append(line);}
            reader.close();
            isr.close();
            output.close();
            urlc.disconnect();
            outboundSchema = stringToSchema(data.toString());
            outboundSchema.setMetadata(urlc.getHeaderFields());
        } catch (Exception e) {
            // Any failure, such as a connection error, an HTTP error or a bad reply, yields a
            // Schema that echoes process and document and holds the exception object itself as its
            // message, instead of throwing.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "HBJT:Process:{0}, Document:{1}, Message:{2}, Error:{3}", 
                            new Object[]{inboundSchema.getProcess(),inboundSchema.getDocument(),inboundSchema.getMessage(),e.toString()});
            outboundSchema.setProcess(inboundSchema.getProcess());
            outboundSchema.setDocument(inboundSchema.getDocument());
            outboundSchema.setMessage(e);
        } finally {
            if(urlc!=null){urlc.disconnect();}
        }
        return outboundSchema;
    }
    
    @Override
    public final void setRemotePath(String remoteContext) {
        remotePath = remoteContext;
    }

    @Override
    public final String getRemotePath() {
        return remotePath;
    }

    //Server
    @Override
    public final String provider(final String inbound) {
        Schema inboundSchema = new Schema();
        Schema outboundSchema = new Schema();
        try {
            // If the text is not a decodable Schema, the raw input is kept as the document and
            // routing still runs, so the router still produces the reply and no exception reaches
            // the caller.
            inboundSchema = stringToSchema(inbound);
        } catch (Exception e) {
            if(inbound !=null){inboundSchema.setDocument(inbound);}
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.toString());
        }
        outboundSchema= router(inboundSchema);
        // A serialization failure here escapes as the IllegalArgumentException thrown by
        // schemaToString.
        return schemaToString(outboundSchema);
    }
    
    //Serializar Schema a texto Base64
    public final String schemaToString(final Schema inbound) {
        String schemaString = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos= new ObjectOutputStream(baos);
            oos.writeObject(inbound);
            oos.close();
            baos.close();
            // Java serialization followed by basic Base64, so Schema and everything it holds must
            // be Serializable; any failure is logged and rethrown as IllegalArgumentException.
            schemaString = new String(Base64.getEncoder().
                encode(baos.toByteArray()));
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,e.toString());
            throw new IllegalArgumentException(e);
        }
        return schemaString;
    }

    //Convertir texto Base64 a Schema
    public static final Schema stringToSchema(final String schema) {
        // Every failure, including null or non-Base64 input, a rejected class or an object that is
        // not a Schema, is rethrown as IllegalArgumentException.
        Schema outbound = new Schema();
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(
                Base64.getDecoder().decode(schema.getBytes()));
                 ObjectInputStream ois= new SchemaInputStream(bis);
            Object data = ois.readObject();
            outbound = (Schema) data;
        } catch (Exception e) {throw new IllegalArgumentException(e);}
        return outbound;
    }
    
    //Leer solo Schema y las clases de java.lang y java.util que lleva
    private static final class SchemaInputStream extends ObjectInputStream {
        SchemaInputStream(ByteArrayInputStream bis) throws IOException {
            super(bis);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Reduces an array descriptor to its element name: "[Ljava.lang.String;" becomes
            // "java.lang.String" and "[[I" becomes "I".
            String name = desc.getName().replaceFirst("^\\[+L?", "").replace(";", "");
            // Allowed are Schema, classes directly in java.lang or java.util, not their
            // subpackages, because the pattern forbids further dots, and primitive codes; anything
            // else stops the read before the class is loaded.
            if(!name.equals(Schema.class.getName()) && !name.matches("java\\.(lang|util)\\.[^.]+|[ZBCSIJFD]")){
                throw new InvalidClassException(desc.getName(), "not allowed in a Schema");
            }
            return super.resolveClass(desc);
        }
    }
    
    /**
     * Same encoding as schemaToString but for any object; on failure it prints the error and
     * returns null instead of throwing.
     */
    public static final String Object2String(Object object){
        String result=null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos= new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
            baos.close();
            result = new String(Base64.getEncoder().encode(baos.toByteArray()));
        } catch (Exception e) {
            System.out.println("Error controlado:"+e.toString());
        }
        return result;
    }
    
    /**
     * Reverse of Object2String for any class; returns null on any failure, null input included.
     */
    public static final Object String2Object(final String string){
        Object result=null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(
                Base64.getDecoder().decode(string.getBytes()));
                ObjectInputStream ois= new ObjectInputStream(bis);
            result = ois.readObject();
        } catch (Exception e) {
            System.out.println("Error controlado:"+e.toString());
        }
        return result;
    }

    //Router
    @Override
    public Schema router(Schema inboundSchema){
        Schema outboundSchema= new Schema();
        try{
            boolean existe=false;
            // Scans all public methods, inherited ones included, for one marked @Registrar whose
            // name equals the process. The first match ends the loop and is invoked on a fresh
            // instance made by the no-argument constructor, with the Schema as its only argument.
            for (Method m : localClass.getMethods()) {
                if(m.isAnnotationPresent(Registrar.class)){
                    //Process
                    String method =m.getName();
                    if(method.equals(inboundSchema.getProcess())){
                        try {
                            Logger.getLogger(getClass().getName()).log(Level.INFO,
                                "HBJT:Process.Router Aceptado:"+inboundSchema.getProcess()+
                                ", Method:" + method + ", Document:"+inboundSchema.getDocument());
                            outboundSchema=(Schema) m.invoke(localClass.newInstance(), inboundSchema);
                            existe=true;
                            break;
                        }catch (Exception e) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                "HBJT, Router, Process:"+inboundSchema.getProcess()+
                                ", Document:"+inboundSchema.getDocument()+", Message:"+inboundSchema.getMessage()+
                                ", Error:"+e.toString());
                            outboundSchema.setProcess(inboundSchema.getProcess());
                            outboundSchema.setDocument(inboundSchema.getDocument());
                            // When the called method throws, InvocationTargetException wraps the
                            // real error, so the cause's text becomes the message; a match that
                            // fails to run still counts as found.
                            outboundSchema.setMessage((e.getCause()!=null?e.getCause():e).toString());
                            existe=true;
                            break;
                        }
                    } 
                }
            }
        // When no registered method has that name, the reply echoes process and document with the
        // message "Not found!".
        if(!existe){
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                    "HBJT, Router, Process:"+inboundSchema.getProcess()+
                    ", Not found Document:"+inboundSchema.getDocument()+", Message:"+inboundSchema.getMessage());
                outboundSchema.setProcess(inboundSchema.getProcess());
                outboundSchema.setDocument(inboundSchema.getDocument());
                outboundSchema.setMessage("Not found!");
        }
        return outboundSchema;
        }catch(Exception e){Logger.getLogger(getClass().getName()).log(Level.SEVERE,"HBJT Router:"+e.toString());}
        return outboundSchema;
    }

    @Override
    public final void setLocalClass(Class localClass) {
        this.localClass = localClass;
    }

    @Override
    public final Class getLocalClass() {
        return localClass;
    }
    
    @Override
    public final Object access(){
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // Buscar [inboundSchema] como parámetro de entrada
        Object inboundSchema = request.getParameter("inboundSchema");
        
        //Parameters
        parameters.clear();
        String processWeb=null;
        String documentWeb=null;
        //Sin inboundSchema: armar Schema desde los parametros de entrada
         if(inboundSchema==null){
             inboundSchema=new Schema();
            Enumeration enumeration=request.getParameterNames();
            while(enumeration.hasMoreElements()){
                String name=""+enumeration.nextElement();
                String parameter=name;
                // Drops any prefix up to the last ':', so a JSF client id such as "form:process"
                // is stored as "process"; names that still contain ';' are skipped.
                if(parameter.lastIndexOf(":") !=-1){
                    parameter=parameter.substring(parameter.lastIndexOf(":")+1,parameter.length());
                }
                if(!parameter.contains(";")){
                    if(parameter.toLowerCase().equals("process")){
                        processWeb=request.getParameter(name);
                    }
                    if(parameter.toLowerCase().equals("document")){
                        documentWeb=request.getParameter(name);
                    }
                    // The shared parameters field is cleared on each call and refilled here, so
                    // afterwards it holds the latest request's parameters.
                    parameters.put(parameter, request.getParameter(name));
                }
            }
            // Process, document and the parameter map go into the Schema only when both process
            // and document were sent; otherwise both become empty strings below.
            if(processWeb!=null && documentWeb !=null){
                ((Schema) inboundSchema).setProcess(processWeb);
                ((Schema) inboundSchema).setDocument(documentWeb);
                ((Schema) inboundSchema).setMessage(parameters);
            }
            if(((Schema) inboundSchema).getProcess() == null){((Schema) inboundSchema).setProcess("");}
            if(((Schema) inboundSchema).getDocument() == null){((Schema) inboundSchema).setDocument("");}
            // Encoded so that both branches hand the provider the same kind of Base64 text that
            // consumer posts.
            inboundSchema=schemaToString((Schema)inboundSchema);
         }
        Object outboundSchema=null;
        try { 
            String controller=FacesContext.getCurrentInstance().getExternalContext().getInitParameter("HBJTController");
            if(controller!=null){
                // The controller class needs a public no-argument constructor and a
                // provider(String) method; any failure is logged as a warning, and the method then
                // returns null.
                Class classHBJT= Class.forName(controller);
                outboundSchema=classHBJT.
                        getMethod("provider", String.class).
                            invoke(classHBJT.newInstance(),inboundSchema);
            }
            else{Logger.getLogger(getClass().getName()).log(Level.WARNING, "web.xml HBJTController parameter not found!");}
        } catch(Exception e) {Logger.getLogger(getClass().getName()).log(Level.WARNING, "HBJT access:"+e.toString());}
        return outboundSchema;
    }
    public void setParameters(HashMap<Object, String> parameters) {
        this.parameters = parameters;
    }

    public HashMap<Object, String> getParameters() {
          return parameters;
    }

    public Long getIdDocument() {
        // Each call replaces the stored id with the current time in milliseconds.
        idDocument=System.currentTimeMillis();
        return idDocument;
    }
    
    public Object getOutput() {
        // Every read runs access again, repeating the controller call for the current request.
        return access();
    }

    public void setOutput(Object output) {
        this.output = output;
    }

}
