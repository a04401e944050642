// Stand-in for the repository library's IDocument (the real library can't be had here):
// a document is a file in its collection's folder.
package com.datajunction.repository;

public interface IDocument
{
    byte[] getContent() throws RepositoryException;

    void setContent(byte[] content) throws RepositoryException;
}
