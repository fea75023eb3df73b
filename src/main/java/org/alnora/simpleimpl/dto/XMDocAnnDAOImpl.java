/*
 * Reads and saves XMDocAnn records through a HibernateTemplate built when setSessionFactory is
 * called, which has to happen before any query.
 */
package org.alnora.simpleimpl.dto;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class XMDocAnnDAOImpl {
	
	private HibernateTemplate hibernateTemplate;
	public void setSessionFactory(SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}	
	
	/**
	 * Returns every annotation whose docId equals the argument, as a possibly empty list, not just
	 * one.
	 */
	public List loadDocAnnByID(String docid) throws DataAccessException
	{
		return hibernateTemplate.find("from org.alnora.simpleimpl.dto.XMDocAnn xmdocann where xmdocann.docId=?", docid);		
	}

	public List getAllDocAnn()
	{
		return hibernateTemplate.find("from org.alnora.simpleimpl.dto.XMDocAnn xmdocann");
	}
	
	public void saveOrUpdate(XMDocAnn obj)
	{
		hibernateTemplate.saveOrUpdate(obj);
	}

}
