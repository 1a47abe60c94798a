package net.jalvovia;

public class Url {
   private String scheme = "";
   private String host = "";
   private String path = "";
   private int port = 0;
   private String query = "";
   /**
    * The fragment stays null when parse finds none, unlike the other fields, which start empty.
    */
   private String fragment;

   private Url() {}

   public String getScheme() {
       return scheme;
   }

   public String getHost() {
       return host;
   }

   public boolean isSecure() {
      return "https".equals(scheme) || "ssl".equals(scheme) || "tls".equals(scheme); 
   }
   
   /**
    * An explicit port wins. Otherwise http gives 80, https gives 443, and any other scheme gives
    * 0, including ssl and tls.
    */
   public int getPort() {
       if (port > 0) 
           return port;
       if ("http".equals(scheme)) 
           return 80;
       if ("https".equals(scheme)) 
           return 443;
       return 0;
   }

   public String getPath() {
       return path;
   }

   public int hashCode() {
       return this.toString().hashCode();
   }
   
   public boolean equals(Object o) {
       if (o == null || !(o instanceof Url)) {
           return false;
       }
       return this.toString().equals(o.toString());
   }

   public String getPathAndQuery() {
       StringBuffer pathQuery = new StringBuffer();
       if (!path.startsWith("/"))
           pathQuery.append("/");
       pathQuery.append(path);
       pathQuery.append(query);
       return pathQuery.toString();
   }


   public String toString() {
      StringBuffer buff=new StringBuffer();
      buff.append(scheme);
      buff.append("://");
      buff.append(host);
      if(port>0){
         buff.append(":");
         buff.append(port);
      }
      buff.append(path);
      buff.append(query);
      return buff.toString();
   }

   /**
    * The scheme is the text before the first colon, lowercased, and must be followed by "://";
    * otherwise IllegalArgumentException is thrown.
    */
   public static Url parse(String uriSpec)  {
      if(uriSpec==null)throw new IllegalArgumentException();
      Url uri=new Url();
      int r=uriSpec.indexOf(':');
      if(r==-1)throw new IllegalArgumentException("does not contain a valid scheme");
      uri.scheme=uriSpec.substring(0,r).toLowerCase();
      // the scheme must be followed by ://
      r+=3;
      if(uriSpec.length()<r)throw new IllegalArgumentException("does not contain a valid scheme");
      if(!"://".equals(uriSpec.substring(r-3,r)))throw new IllegalArgumentException("does not contain a valid scheme");

      // start of the authority
      int of=r;
      int uif=-1;
      int pif=-1;
      // Scans the authority up to the first '/', which leaves r at the start of the path.
      for(;r<uriSpec.length();r++){
         char c=uriSpec.charAt(r);
         if(c=='@'){
            if(uif>-1)throw new IllegalArgumentException("@ sign in illegal position in authority");
            if(pif>-1){// the colon belonged to the user info, not a port
               pif=-1;
               uri.host="";
            }
            uif=of;
            of=r+1;
         }else if(c==':'){
            if(pif>-1)throw new IllegalArgumentException(": sign in illegal position in authority");
            pif=r+1;
            uri.host=uriSpec.substring(of,r);
         }else if(c=='/'){
            if(pif>-1){
               // The port lies between the colon and the slash and must be 1 to 65535; non-digits
               // make parseInt throw NumberFormatException.
               uri.port=Integer.parseInt(uriSpec.substring(pif,r));
               if(uri.port<=0||uri.port>65535)throw new IllegalArgumentException("port out of range");
            }else{
               uri.host=uriSpec.substring(of,r);
            }
            break;
         }
      }
      // Without a '/', the rest of the string is host or port and the path stays empty.
      if(r>=uriSpec.length())r=-1;
      if(r==-1){ // no path after the authority
         if(pif>-1){
            uri.port=Integer.parseInt(uriSpec.substring(pif));
            if(uri.port<=0||uri.port>65535)throw new IllegalArgumentException("port out of range");
         }else{
            uri.host=uriSpec.substring(of);
         }
      
      }else{
         int qi=uriSpec.indexOf('?',r);
          int fi = uriSpec.indexOf('#', qi);
          if(qi>-1){
            uri.path=uriSpec.substring(r,qi);
            
             // fi is -1 when there is no '#', so the query runs to the end.
             if (fi < qi) {
                 uri.query = uriSpec.substring(qi);
             } else {
                 uri.fragment = uriSpec.substring(fi);
                 uri.query = uriSpec.substring(qi, fi);
             }
         }else{
            uri.path=uriSpec.substring(r);
         }
      }
      return uri;
   }

    public void setQuery(String query) {
        this.query = query;
    }
}
