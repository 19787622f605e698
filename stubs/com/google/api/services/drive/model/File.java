// Stand-in for the Google Drive client. Drive cannot be reached from here, so the client keeps each
// account's app-data files (id, name, content) in a folder on this machine (system property
// drive.stub.dir, default ${java.io.tmpdir}/drive-stub) and lists, creates, updates, downloads and
// deletes them there.
package com.google.api.services.drive.model;

import java.util.List;

public class File {
    private String mId, mName, mDescription, mMimeType;
    private List<String> mParents;

    public String getId() {
        return mId;
    }

    public File setId(String id) {
        mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public File setName(String name) {
        mName = name;
        return this;
    }

    public File setDescription(String description) {
        mDescription = description;
        return this;
    }

    public File setMimeType(String mimeType) {
        mMimeType = mimeType;
        return this;
    }

    public File setParents(List<String> parents) {
        mParents = parents;
        return this;
    }
}
