package org.zoolu.sip.message;

import org.zoolu.sip.header.ContactHeader;
import org.zoolu.sip.header.ContentTypeHeader;
import org.zoolu.sip.header.EventHeader;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.header.ReasonHeader;
import org.zoolu.sip.header.RequestLine;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.UserToUserHeader;
import org.zoolu.sip.provider.TransactionIdentifier;

public class Message {
    public boolean isMessage() { return false;
    }
    public boolean isInfo() { return false;
    }
    public boolean isResponse() { return false;
    }
    public String getBody() { return null;
    }
    public ContentTypeHeader getContentTypeHeader() { return null;
    }
    public EventHeader getEventHeader() { return null;
    }
    public TransactionIdentifier getTransactionId() { return null;
    }
    public StatusLine getStatusLine() { return null;
    }
    public RequestLine getRequestLine() { return null;
    }
    public void setExpiresHeader(ExpiresHeader h) {
    }
    public UserToUserHeader getUserToUserHeader() { return null;
    }
    public ContactHeader getContactHeader() { return null;
    }
    public Header getUserAgentHeader() { return null;
    }
    public MultipleHeader getContacts() { return null;
    }
    public Header getHeader(String hname) { return null;
    }
    public ReasonHeader getReasonHeader() { return null;
    }
}
