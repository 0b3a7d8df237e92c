/*
 * Command-line client that sends the same process and message to a remote path twice, printing
 * each reply. It feeds the first reply's metadata into the second request so both calls can share
 * one server session.
 */
package cl.mc3d.crossover.soa.example;

import cl.mc3d.crossover.soa.common.HBJT;
import cl.mc3d.crossover.soa.common.Schema;

//Uso: HelloClient <remotePath> <process> <name>
public class HelloClient {
    public static void main(String[] args) {
        HBJT hbjt = new HBJT();
        hbjt.setRemotePath(args[0]);
        Object metadata = null;
        for (int call = 0; call < 2; call++) {
            Schema inboundSchema = new Schema();
            inboundSchema.setProcess(args[1]);
            inboundSchema.setDocument("" + hbjt.getIdDocument());
            inboundSchema.setMessage(args[2]);
            inboundSchema.setMetadata(metadata);
            Schema outboundSchema = hbjt.consumer(inboundSchema);
            System.out.println("Process:" + outboundSchema.getProcess() + ", Document:"
                    + outboundSchema.getDocument() + ", Message:" + outboundSchema.getMessage());
            // Carrying the metadata forward is what lets the next call reuse the session; the
            // consumer test shows it holds the Set-cookie header that is then sent back as a
            // Cookie.
            metadata = outboundSchema.getMetadata();
        }
    }
}
