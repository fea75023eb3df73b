/*
 * Gives access to XMSourceBean rows keyed by uri, plus a count and a full listing, all through a
 * HibernateTemplate that setSessionFactory creates and that must exist before any call.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMSourceBeanDAOImpl {
	private HibernateTemplate hibernateTemplate;
	public void setSessionFactory(SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
	public XMSourceBean loadSourceBeanByUri(String uri) throws DataAccessException {
		List results = hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMSourceBean u where u.uri=?", uri);
		// Null when no source or more than one source has this uri.
		if (results.size() == 1)
			return (XMSourceBean) results.get(0);
		else
		    return null;
	}
	
	public void saveOrUpdate(XMSourceBean obj){		
		// A source already stored is updated, a new one inserted.
		hibernateTemplate.saveOrUpdate(obj);
	}

	public void delete(XMSourceBean obj){
		if (obj!=null)
			hibernateTemplate.delete(obj);		
	}
	
	public int countSources() {
		// The count query yields a one-element list; DataAccessUtils.intResult turns that single
		// value into an int and throws if the list does not hold exactly one result.
		return DataAccessUtils.intResult(hibernateTemplate
				.find("select count(*) from org.alnora.simpleimpl.dto.XMSourceBean u"));
	}
	
	public List loadSources() throws DataAccessException {
		return hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMSourceBean xmsource");
		
	}
		
}
