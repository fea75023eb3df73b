/*
 * Looks up, lists, saves and deletes XMIndexBean entries through a HibernateTemplate made in
 * setSessionFactory, which must be called before the rest. Entries are reached one at a time by
 * indexid, or as lists by indexerid or in full.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMIndexBeanDAOImpl {
    
    private HibernateTemplate hibernateTemplate;
    
    public void setSessionFactory(SessionFactory sessionFactory) {
            hibernateTemplate = new HibernateTemplate(sessionFactory);
        }   
        
    public XMIndexBean loadIndexById(String indexid) throws DataAccessException {
        
        List results = hibernateTemplate.find(
                        "from org.alnora.simpleimpl.dto.XMIndexBean xmindex where xmindex.indexid=?", indexid);
        // Returns null both when no entry has this indexid and when several do.
        if (results.size() == 1)
                return (XMIndexBean) results.get(0);
        else
            return null;        
    }
    
    public List loadIndexesByIndexerID(String indexerid) throws DataAccessException {
        return hibernateTemplate.find(
                        "from org.alnora.simpleimpl.dto.XMIndexBean xmindex where xmindex.indexerid=?", indexerid);
    }
    
    public List getAllIndexes()
    {
            return hibernateTemplate.find("from org.alnora.simpleimpl.dto.XMIndexBean xmindex");
    }
    
    /**
     * Hibernate decides between insert and update for the given entry.
     */
    public void saveOrUpdate(XMIndexBean obj)
    {
            hibernateTemplate.saveOrUpdate(obj);
    }

    /**
     * A null argument is ignored instead of being passed to Hibernate.
     */
    public void delete(XMIndexBean obj)
    {
            if (obj!=null)
                hibernateTemplate.delete(obj);
    }
}
