/* Stand-in for the name mangler's storage of name -> alias mappings, one set per context. */
package com.valvalia.util.mangler;

import java.util.List;

public interface ManglingPersister {

    /** @return the stored mappings of the context as KPIColumnDesc (full name, entity name, alias) */
    List load(String context) throws PersistenceException;

    /** Removes every stored mapping of the context. */
    void clear(String context) throws PersistenceException;

    /** Stores the mappings (KPIColumnDesc: full name, entity name, alias) in the context. */
    void save(String context, List mappings) throws PersistenceException;
}
