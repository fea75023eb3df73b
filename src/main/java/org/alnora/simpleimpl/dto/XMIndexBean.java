/*
 * Describes one index entry: the indexer that owns it, the index id, the user who inserted it and
 * the insertion time, as a bean the index DAO queries and saves through Hibernate.
 */
package org.alnora.simpleimpl.dto;

public class XMIndexBean {
    String indexerid= null;
    String indexid= null;
    String insertionUser= null;
    /**
     * Stays 0 with the no-argument constructor until setInsertionDate is called.
     */
    long insertionDate = 0;

    public String getIndexerid() {
        return this.indexerid;
    }

    /**
     * @param indexerid the indexerid to set
     */
    public void setIndexerid( String indexerid ) {
        this.indexerid = indexerid;
    }

    /**
     * @return the indexid
     */
    public String getIndexid() {
        return this.indexid;
    }

    /**
     * @param indexid the indexid to set
     */
    public void setIndexid( String indexid ) {
        this.indexid = indexid;
    }

    public long getInsertionDate() {
        return this.insertionDate;
    }

    /**
     * @param insertionDate the insertionDate to set
     */
    public void setInsertionDate( long insertionDate ) {
        this.insertionDate = insertionDate;
    }

    public XMIndexBean()
    {
        super();
    }

    /**
     * Stamps insertionDate with System.currentTimeMillis() at construction, so the stored date is
     * the moment the object was built, not when it is saved.
     */
    public XMIndexBean(String _indexerid, String _indexid,String _insertionUser)
    {
        super();
        this.indexerid = _indexerid;
        this.indexid= _indexid;        
        this.insertionUser= _insertionUser;
        this.insertionDate=System.currentTimeMillis();
    }

    public String toString()
    {
        // Null fields print as the word null, e.g. XMIndex: indexid=i1, indexer=null, ...
        return "XMIndex: indexid="+this.indexid+", indexer="+this.indexerid+", insertionUser="+insertionUser+", insertionDate="+insertionDate;
    }

    public String getInsertionUser() {
        return this.insertionUser;
    }

    /**
     * @param insertionUser the insertionUser to set
     */
    public void setInsertionUser(String insertionUser) {
        this.insertionUser = insertionUser;
    }
}
