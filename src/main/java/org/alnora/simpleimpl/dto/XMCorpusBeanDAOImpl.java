/*
 * Persists and retrieves XMCorpusBean rows through a Spring HibernateTemplate built from the
 * injected SessionFactory; setSessionFactory must run before any other method, since every query,
 * save and delete goes through that template.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMCorpusBeanDAOImpl {
	private HibernateTemplate hibernateTemplate;
	public void setSessionFactory(SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
	/**
	 * Returns the single match, or null when the id matches no row or more than one.
	 */
	public XMCorpusBean loadCorpusById(String id) throws DataAccessException {
		List results = hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMCorpusBean xmcorpus where xmcorpus.id=?",id);
		if (results.size() == 1)
			return (XMCorpusBean) results.get(0);
		else
		    return null;
	}
	
	public void saveOrUpdateCorpus(XMCorpusBean _corpus){
		hibernateTemplate.saveOrUpdate(_corpus);		
	}
	
	public void deleteCorpus(XMCorpusBean obj){
		if (obj!=null)
			hibernateTemplate.delete(obj);		
	}
}
