/*
 * Wraps a Resource together with the modification time read at construction, so callers can poll
 * whether it has changed since.
 */
package com.al.uniconfig.spring;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

class MDAResource {

	private Resource resource ;
	
	private long lastModified = -1;
	
	public MDAResource(Resource resource) throws IOException{
		this.resource = resource;
		this.lastModified = resource.lastModified();
	}
	
	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public InputStream getInputStream() throws IOException{
		return resource.getInputStream();
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public boolean isModified() throws IOException{
		long currentLastModified = resource.lastModified();
		// Only a strictly later timestamp counts, and it is then recorded, so each change is
		// reported once. For example, if the file's time goes from 100 to 200, the first poll
		// returns true and a second poll at 200 returns false.
		boolean modified = currentLastModified > lastModified;
		if(modified){lastModified = currentLastModified;}
		return modified;
	}

	public String toString(){
		return resource.toString();
	}
}
