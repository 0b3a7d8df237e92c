/*
 * Serializable envelope passed between consumer and provider: process names the operation to run,
 * document is echoed back with the reply, message holds the payload or an error, and metadata
 * carries transport data such as response headers.
 */
package cl.mc3d.crossover.soa.common;

import java.io.Serializable;

public class Schema implements Serializable {
    private String process;
    private String document;
    private Object message;
    private Object metadata;

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Object getMetadata() {
        return metadata;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }
}
