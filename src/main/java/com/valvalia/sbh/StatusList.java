/*
 * The run status of a definition, one Status per interval that has a history, filled by Castor
 * through addStatus.
 */
package com.valvalia.sbh;

public class StatusList implements java.io.Serializable {
    private java.util.ArrayList _statusList = new java.util.ArrayList();

    public StatusList() {
        super();
    }

    public void addStatus(com.valvalia.sbh.Status vStatus) {
        _statusList.add(vStatus);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getStatusCount() - 1.
     */
    public com.valvalia.sbh.Status getStatus(int index) {
        return (com.valvalia.sbh.Status) _statusList.get(index);
    }

    public com.valvalia.sbh.Status[] getStatus() {
        return (com.valvalia.sbh.Status[]) _statusList.toArray(
            new com.valvalia.sbh.Status[_statusList.size()]);
    }

    public int getStatusCount() {
        return _statusList.size();
    }
}
