/*
 * Lists what HBJT implements: sending a Schema to a remote address, serving and routing it to a
 * local handler class, and reading requests.
 */
package cl.mc3d.crossover.soa.common;

public interface InterfaceHBJT {
    public Schema consumer(final Schema inboundSchema);
    public void setRemotePath(final String remoteContext);
    public String getRemotePath();
    public String provider(final String inbound);
    public Schema router(Schema inboundSchema);
    public Object access();
    public void setLocalClass(Class localClass);
    public Class getLocalClass();
}
