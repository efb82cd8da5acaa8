/*
 * Exposes the schema text held by Resolver: reading returns Resolver.get() directly, and writing
 * passes the XML to Resolver.set and returns its result.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.Resolver;
import dravedor.designer.services.ResolverService;

public class ResolverServiceImpl implements ResolverService {

    @Override
    public String getSchemas() {
        return Resolver.get();
    }

    @Override
    public String setSchemas(String schemaXml) {
        return Resolver.set(schemaXml);
    }
}
