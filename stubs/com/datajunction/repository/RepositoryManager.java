// Stand-in for the repository library's RepositoryManager (the real library can't be had here).
// Only the FILESYSTEM type is served: "Database=<folder>" connects to an existing folder, whose
// files are documents and whose sub-folders are collections.
package com.datajunction.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class RepositoryManager
{
    private static final String PREFIX = "xmldb:ref:///";

    private String type;

    public void setRepositoryType(String type)
    {
        this.type = type;
    }

    public ICollection Connect(String conString) throws RepositoryException
    {
        if (!"FILESYSTEM".equals(type))
            throw new RepositoryException("Unsupported repository type: " + type);
        if (!conString.startsWith("Database="))
            throw new RepositoryException("Bad connection string: " + conString);
        String folder = conString.substring("Database=".length());
        return new FileCollection(folder);
    }

    private static class FileCollection implements ICollection
    {
        private String folder;
        private File dir;

        FileCollection(String folder) throws RepositoryException
        {
            this.folder = folder;
            dir = new File(folder);
            if (!dir.isDirectory())
                throw new RepositoryException("Collection not found: " + folder);
        }

        public String getPath()
        {
            return PREFIX + folder;
        }

        private String[] list(boolean dirs) throws RepositoryException
        {
            File[] files = dir.listFiles();
            if (files == null)
                throw new RepositoryException("Cannot read collection: " + folder);
            return Arrays.stream(files).filter(f -> f.isDirectory() == dirs)
                    .map(File::getName).sorted().toArray(String[]::new);
        }

        public String[] getCollectionNames() throws RepositoryException
        {
            return list(true);
        }

        public String[] getDocumentNames() throws RepositoryException
        {
            return list(false);
        }

        public ICollection getCollection(String name) throws RepositoryException
        {
            return new FileCollection(folder + "/" + name);
        }

        // A collection name is one plain folder name: empty, "." and ".." and names with a
        // path separator are refused.
        private void checkName(String name) throws RepositoryException
        {
            if (name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0)
                throw new RepositoryException("Invalid collection name: '" + name + "'");
        }

        public ICollection AddCollection(String name) throws RepositoryException
        {
            checkName(name);
            File sub = new File(dir, name);
            if (!sub.isDirectory() && !sub.mkdir())
                throw new RepositoryException("Cannot create collection: " + name);
            return getCollection(name);
        }

        public void DeleteCollection(String name) throws RepositoryException
        {
            checkName(name);
            delete(new File(dir, name));
        }

        private void delete(File f) throws RepositoryException
        {
            File[] children = f.listFiles();
            if (children != null)
                for (File c : children)
                    delete(c);
            if (!f.delete())
                throw new RepositoryException("Cannot delete: " + f);
        }

        public IDocument getDocument(String name) throws RepositoryException
        {
            File f = new File(dir, name);
            if (!f.isFile())
                throw new RepositoryException("Document not found: " + name);
            return new FileDocument(f);
        }

        public IDocument AddDocument(String name) throws RepositoryException
        {
            File f = new File(dir, name);
            try
            {
                if (!f.isFile())
                    Files.write(f.toPath(), new byte[0]);
            }
            catch (IOException e)
            {
                throw new RepositoryException("Cannot create document: " + e.getMessage());
            }
            return new FileDocument(f);
        }

        public void DeleteDocument(String name) throws RepositoryException
        {
            File f = new File(dir, name);
            if (!f.isFile() || !f.delete())
                throw new RepositoryException("Cannot delete document: " + name);
        }
    }

    private static class FileDocument implements IDocument
    {
        private File file;

        FileDocument(File file)
        {
            this.file = file;
        }

        public byte[] getContent() throws RepositoryException
        {
            try
            {
                return Files.readAllBytes(file.toPath());
            }
            catch (IOException e)
            {
                throw new RepositoryException("Cannot read document: " + e.getMessage());
            }
        }

        public void setContent(byte[] content) throws RepositoryException
        {
            try
            {
                Files.write(file.toPath(), content);
            }
            catch (IOException e)
            {
                throw new RepositoryException("Cannot write document: " + e.getMessage());
            }
        }
    }
}
