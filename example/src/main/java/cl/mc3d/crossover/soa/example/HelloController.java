/*
 * Provider-side controller with one registered hello operation. It takes the name either as the
 * plain message or from the name entry of a map message, keeps a call counter in the provider
 * context, and replies with a greeting that echoes the inbound process and document.
 */
package cl.mc3d.crossover.soa.example;

import java.util.Map;

import cl.mc3d.crossover.soa.common.HBJT;
import cl.mc3d.crossover.soa.common.Registrar;
import cl.mc3d.crossover.soa.common.Schema;

public class HelloController extends HBJT {
    public HelloController() {
        setLocalClass(HelloController.class);
    }

    //Saludo: el nombre llega como parametro web [name] o como mensaje de texto
    @Registrar
    public Schema hello(Schema inboundSchema) {
        Object name = inboundSchema.getMessage();
        if (name instanceof Map) {
            name = ((Map) name).get("name");
        }
        Integer calls = (Integer) getProviderContext("calls");
        // The first call in a context finds no counter (null) and starts at 1; later calls add
        // one, so a stored 2 becomes 3.
        calls = calls == null ? 1 : calls + 1;
        addProviderContext("calls", calls);
        Schema outboundSchema = new Schema();
        outboundSchema.setProcess(inboundSchema.getProcess());
        outboundSchema.setDocument(inboundSchema.getDocument());
        outboundSchema.setMessage("Hello " + name + ", call " + calls + " of this session");
        return outboundSchema;
    }
}
