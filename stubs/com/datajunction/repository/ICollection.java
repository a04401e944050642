// Stand-in for the repository library's ICollection (the real library can't be had here):
// a collection is a folder, its documents the files in it, its sub-collections its sub-folders.
package com.datajunction.repository;

public interface ICollection
{
    /** "xmldb:ref:///" followed by the collection's folder. */
    String getPath() throws RepositoryException;

    String[] getCollectionNames() throws RepositoryException;

    String[] getDocumentNames() throws RepositoryException;

    ICollection getCollection(String name) throws RepositoryException;

    ICollection AddCollection(String name) throws RepositoryException;

    void DeleteCollection(String name) throws RepositoryException;

    IDocument getDocument(String name) throws RepositoryException;

    /** Adds a document, or returns the existing one of that name. */
    IDocument AddDocument(String name) throws RepositoryException;

    void DeleteDocument(String name) throws RepositoryException;
}
