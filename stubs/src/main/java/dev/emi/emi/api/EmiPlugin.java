// Stand-in for EMI (plugin API): written from galroro's call sites.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
