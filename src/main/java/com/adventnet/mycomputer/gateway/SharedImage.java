package com.adventnet.mycomputer.gateway;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SharedImage class represents an image that can be shared by various
 * threads. The image bytes contained in the object should be considered
 * immutable; however, the image format and other attributes may be mutable.
 *
 * <p>A <code>SharedImage</code> maintains a reference count, indicating the
 * number of threads that currently "owns" that image. So long as threads
 * need to work on the image, they can acquire a reference to it. Once the
 * threads are done with the image, they can let go of the reference, and
 * when no reference is left the image instance is freed.</p>
 *
 */
public class SharedImage
{
     static final public Logger LOGGER = Logger.getLogger(SharedImage.class.getName());

     static final public int IMAGE_JPEG = 1;
     static final public int IMAGE_PNG = 2;
     
     static final public String IMAGE_JPEG_STRING = "JPG";
     static final public String IMAGE_PNG_STRING = "PNG";

     /**
      * Every constructed instance is held here until its reference count drops to zero, so an
      * instance that is never dereferenced stays reachable. This class does not override equals or
      * hashCode, so membership is by identity.
      */
     private static Set instanceSet = new HashSet();


     private static void add( SharedImage sharedImage )
     {
          synchronized ( instanceSet )
          {
               instanceSet.add( sharedImage );
          }  
     }


     private static void remove( SharedImage sharedImage )
     {
          synchronized ( instanceSet )
          {
               // Removing the same instance again, such as a derefer after the count already
               // reached zero, only logs a warning. It does not free the instance twice.
               if ( ! instanceSet.remove( sharedImage ) )
               {
                    LOGGER.log( Level.WARNING, "SharedImage (" + sharedImage + ") not found in instance set!" );
               }
               else
               {
                    sharedImage.free();
               }
          }
     }

     private byte[] b;
     private int imageFormat;
	 private int x1, x2, y1, y2;
	 private String imageType;
     private int referenceCount;


     /**
      * Creates a shared image using the specified input.
      */
     public SharedImage( byte[] b, int imageFormat, int x1, int y1, int x2, int y2, String imageType )
     {
          this.b = b;
          this.imageFormat = imageFormat;
          this.x1 = x1;
          this.y1 = y1;
          this.x2 = x2;
          this.y2 = y2; 
          this.imageType = imageType;
          this.referenceCount = 0;
          // The count starts at 0, so a single derefer without an earlier refer frees the image.
          add( this );
     }

	public SharedImage( byte[] b, int x1, int y1, int x2, int y2 )
	{
		this.b = b;
		// Format 0 matches neither constant, and getFormatString reports it as PNG.
		this.imageFormat = 0;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2; 
		this.imageType = null;
		this.referenceCount = 0;
		add( this );
	}

     public SharedImage()
     {
          this( null, IMAGE_JPEG, 0, 0, 0, 0, null );
     }

     /**
      * This clears the data but leaves referenceCount as it is. It is called only from remove,
      * while instanceSet is locked.
      */
     private void free()
     {
          b = null;
          imageFormat = 0;
          x1 = 0; y1 = 0; x2 = 0; y2 = 0;
          imageType = null;
     }


     public void setBytes( byte[] b )
     {
          this.b = b;
     }


     /**
      * This returns the held array itself, which callers share. It is null once the image is
      * freed.
      */
     public byte[] getBytes()
     {
          return b;
     }


     public void setImageFormat( int imageFormat )
     {
          this.imageFormat = imageFormat;
     }


     public int getImageFormat()
     {
          return imageFormat;
     }

     public String getFormatString()
     {
          // Any value other than IMAGE_JPEG, including 0, yields "PNG". These names differ from
          // IMAGE_JPEG_STRING and IMAGE_PNG_STRING.
          return ( ( IMAGE_JPEG == imageFormat ) ? "JPEG" : "PNG" );
     }

     public void setX1( int x1 )
     {
          this.x1 = x1;
     }


     public int getX1()
     {
          return x1;
     }

     public void setY1( int y1 )
     {
          this.y1 = y1;
     }


     public int getY1()
     {
          return y1;
     }
     public void setX2( int x2 )
     {
          this.x2 = x2;
     }


     public int getX2()
     {
          return x2;
     }

     public void setY2( int y2 )
     {
          this.y2 = y2;
     }


     public int getY2()
     {
          return y2;
     }
     
     public void setImageType( String imageType )
     {
          this.imageType = imageType;
     }


     public String getImageType()
     {
          return imageType;
     }

     /**
      * Increases reference count by 1.
      */
     public synchronized void refer()
     {
          ++referenceCount;
     }


     /**
      * Increases reference count by the specified number.
      */
     public synchronized void refer( int addReferences )
     {
          referenceCount += addReferences;
     }


     /**
      * Decrements reference count by 1. If the reference count drops to 0,
      * this instance is immediately freed in this method.
      */
     public synchronized void derefer()
     {
          --referenceCount;
          
          // Using <= means a count pushed below zero still leads to removal. Locks are taken in
          // order: this instance, then instanceSet.
          if ( referenceCount <= 0  )
          {
               remove( this );
          }
     }

}
