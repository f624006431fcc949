// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
