/*
 * Provides lookup, listing, save and delete for XMDoc records, all routed through one
 * HibernateTemplate that setSessionFactory creates and that every other method needs. Documents
 * can be found by id, by source id, or by source id together with an external id.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMDocDAOImpl {
	private HibernateTemplate hibernateTemplate;
	public void setSessionFactory(SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}	
	
    public XMDoc loadDocById(String id) throws DataAccessException {
    	    	
		List results = hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMDoc xmdoc where xmdoc.id=?", id);
		// Null unless exactly one document has this id.
		if (results.size() == 1)
			return (XMDoc) results.get(0);
		else
		    return null;			
	}
    
    public List loadDocsBySourceID(String sourceid) throws DataAccessException {
		return hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMDoc xmdoc where xmdoc.sourceid=?", sourceid);
    }
    
    /**
     * sourceid and extid bind to the two placeholders in that order; the result stays a list, so
     * every document matching the pair is returned.
     */
    public List loadDocsBySourceIDANdExtID(String sourceid,String extid) throws DataAccessException {
		return hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMDoc xmdoc where xmdoc.sourceid=? and xmdoc.extid=?", new Object[] {sourceid,extid});
    }
    
    public List getAllDocuments()
    {
    	    return hibernateTemplate.find("from org.alnora.simpleimpl.dto.XMDoc xmdoc");
    }
    
    public void saveOrUpdate(XMDoc obj)
    {
    	hibernateTemplate.saveOrUpdate(obj);
    }

    public void deleteDoc(XMDoc obj)
    {
    	if (obj != null)
    	    hibernateTemplate.delete(obj);
    }


}
