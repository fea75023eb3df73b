/*
 * Stores, finds and deletes XMCorpusDocBean links through a HibernateTemplate created in
 * setSessionFactory, which must be called first; lookups match on corpusId alone or on corpusId
 * and docId together.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMCorpusDocBeanDAOImpl {
	private HibernateTemplate hibernateTemplate;
	public void setSessionFactory(SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
	public XMCorpusDocBean loadDocByCorpusIdAndDocId(String corpusId,String docId) throws DataAccessException {
		List results = hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMCorpusDocBean xmcorpusdoc where xmcorpusdoc.corpusId=? and xmcorpusdoc.docId=?",new Object[] {corpusId,docId});
		// A pair matching zero or several rows yields null rather than an arbitrary row.
		if (results.size() == 1)
			return (XMCorpusDocBean) results.get(0);
		else
		    return null;
	}
	
	/**
	 * Returns the query's list as is, empty when the corpus has no docs.
	 */
	public List loadDocsByCorpusID(String corpusId) throws DataAccessException {
		return hibernateTemplate.find(
				"from org.alnora.simpleimpl.dto.XMCorpusDocBean xmcorpusdoc where xmcorpusdoc.corpusId=?",corpusId);
	}

	
	public void saveOrUpdateCorpusDoc(XMCorpusDocBean _corpusDoc){
		hibernateTemplate.saveOrUpdate(_corpusDoc);		
	}
	
	public void deleteCorpusDoc(XMCorpusDocBean obj){
		if (obj!=null)
			hibernateTemplate.delete(obj);		
	}
}
