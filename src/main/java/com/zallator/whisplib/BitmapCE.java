/*
 * Decodes in-memory picture data into state held by the instance. ReadPictureFile chooses the
 * decoder from the last three characters of the picture name and stores the decoder's result in
 * initialized. On the bjp path, the bytes are expanded into a bit array and decoded into signed
 * coefficients, zero runs and end-of-block marks, which fill 192-byte blocks. bloc then
 * dequantizes each block's three 64-value components, runs DCT_inverse on each and converts the
 * result to RGB, and the pixels are reordered from block order into row-major opaque ARGB ints in
 * bits_, with width and height set to match. The shp path keeps a raw copy in m_shape, and apc
 * data is handed to a native method.
 */
package com.zallator.whisplib;

public class BitmapCE {
    /**
     * Origin values stay -1 until a decoder sets them: decomp_bmp writes 0, and decomp_bjp reads
     * them from the header.
     */
    public int O_VER = -1;
    public int O_HOR = -1;
    /**
     * Set by ReadPictureFile from the chosen decoder's result; decomp_shp returns it unchanged
     * when the size is zero.
     */
    boolean initialized;
    int lg_shape = 0;
    byte[] m_shape;


    /**
     * Rounds half down: it takes the floor and adds 1 only when the fraction is strictly over .5,
     * so 2.5 gives 2 and 2.6 gives 3.
     */
    float	round(float x) {
        float y=(float)Math.floor(x);
        if (x-y>.5)
            y=y+1;
        return y;
    }


    /**
     * Gives the row size in bytes with the bit count rounded up to a multiple of 32: width 10 at
     * 24 bpp is 240 bits, rounded to 256, giving 32 bytes.
     */
    int BytesPerLine(int width,int bpp) {
        return 	(((((width*bpp))+31) & (~31)))/8;
    }

    public int Get_OHOR()
    {	return O_HOR;
    }
    public int Get_OVER()
    {	return O_VER;
    }

    public BitmapCE()
    {

    }

    public boolean SetBitmap(Object p)
    {
        DeleteObject();
        return true;
    }

    /**
     * Implemented in native code; ReadPictureFile passes the whole buffer and its declared size.
     */
    public native boolean decompapc(byte[] tab,int lg);

    public void DeleteObject()
    {

    }

    public boolean ReleaseMemoryDC(boolean b)
    {
        return false;
    }

    boolean isInitialized(){return initialized;}

    byte[] GetShape(){return  m_shape;}
    int GetShapeLength(){return lg_shape;}

    public boolean LoadBMP(String szFileName)
    {
        return true;
    }

    public boolean LoadResourceBMP(int idRes)
    {
        return true;
    }

    static int PICTURE_ANM=1;
    static int PICTURE_PUF=2;
    static int PICTURE_APC=3;
    static int PICTURE_BJP=4;
    static int PICTURE_SHP=5;
    static int PICTURE_BMP=6;
    static int PICTURE_UNKNOWN=0;
    int type;
    /**
     * Only the last three characters of name_pic pick the decoder, and they are compared
     * case-sensitively, so a name shorter than three characters makes substring throw. A size of
     * zero or less returns false before type is touched. When a decoder fails, initialized is
     * false and no later branch matches the same suffix, so false is returned. The anm suffix
     * succeeds without decoding anything, and an unknown suffix returns initialized as it was.
     */
    public boolean ReadPictureFile(byte []data, int iDwSize,String name_pic)
    { if (iDwSize<=0)
        return false;
        String sub_name_pic;

        int  indice= name_pic.length();
        sub_name_pic=name_pic.substring(indice-3, indice);

        if (sub_name_pic.equals("apc"))
        {
            type=PICTURE_APC;
            initialized = decompapc(data,iDwSize);
            if (initialized == true)
                return initialized;
        }
        if (sub_name_pic.equals("shp"))
        {
            type=PICTURE_SHP;

            initialized = decomp_shp(data,iDwSize);
            if (initialized == true)
                return initialized;
        }
        if (sub_name_pic.equals("bjp"))
        {
            type=PICTURE_BJP;
            initialized = decomp_bjp(data,iDwSize);
            if (initialized == true)
                return initialized;

        }
        if (sub_name_pic.equals("bmp"))
        {
            type=PICTURE_BMP;
            initialized = decomp_bmp(data,iDwSize);
            if (initialized == true)
                return initialized;

        }
        if (sub_name_pic.equals("anm"))
        {
            type=PICTURE_ANM;
            initialized = true;
            return initialized;

        }

        return initialized;
    }


    /**
     * Sets both origins to 0 and rejects buffers shorter than 88 bytes; any longer buffer is
     * accepted.
     */
    public boolean decomp_bmp(byte []tab,int iDwSize)
    {
        byte[] buffer;
        byte[] nb_img;
        O_HOR=0;
        O_VER=0;
        if (tab.length < 88)
            return false;
        buffer		  =new byte[tab.length-44];
        System.arraycopy( tab, 44, buffer, 0, tab.length-44 );

        nb_img        =new byte[88];
        System.arraycopy( tab, tab.length-88, nb_img, 0, 88 );


        DeleteObject();
        return true;
    }

    /**
     * Decoded pixels from decomp_bjp, one opaque ARGB int each, stored row-major with width
     * columns.
     */
    public    int [] bits_;
    public	int height,width;


    /**
     * Scatters 64 chars so that tab0[i] lands at tab1[Z[i]].
     */
    public void deserialisation(char tab0[],char tab1[])
    {	int i;
        for(i=0;i<64;i++)
            tab1[variables_globales_bitmapce.Z[i]]=tab0[i];
    }
    /**
     * Each value is multiplied by Q at its target position Z[i] and stored there, so tab1 comes
     * out both reordered and scaled.
     */
    public void dequantification_Y(byte tab0[],int [] tab1)
    {	int i;
        for(i=0;i<64;i++)
        {	if(tab0[i]>127)
            tab1[variables_globales_bitmapce.Z[i]]= -(256-tab0[i])*variables_globales_bitmapce.Q[variables_globales_bitmapce.Z[i]] ;
        else
            tab1[variables_globales_bitmapce.Z[i]]=(tab0[i])*variables_globales_bitmapce.Q[variables_globales_bitmapce.Z[i]] ;
        }
    }
    /**
     * Uses the same scatter as dequantification_Y, but scales through one of the precomputed
     * multiple tables, chosen by the QCHR value at the target position, indexed by the
     * coefficient's magnitude and negated for negative input.
     */
    public void dequantification_CRH(byte tab0[],int [] tab1)
    {	int i;int h;



        for(i=0;i<64;i++)
        {	h=tab0[i];
            if(h<0)
            {
                // magnitude of the negative coefficient
                h=(byte) (256-h);
                // For h = -5, 256 - h is 261, which the byte cast turns into 5, the index used
                // below.
                if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==99)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple99[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==66)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple66[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==56)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple56[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==47)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple47[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==26)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple26[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==24)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple24[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==21)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple21[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==18)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple18[h];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==17)
                    tab1[variables_globales_bitmapce.Z[i]]= -variables_globales_bitmapce.multiple17[h];
            }
            else {

                if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==99)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple99[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==66)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple66[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==56)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple56[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==47)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple47[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==26)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple26[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==24)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple24[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==21)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple21[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==18)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple18[tab0[i]];
                else if(variables_globales_bitmapce.QCHR[variables_globales_bitmapce.Z[i]]==17)
                    tab1[variables_globales_bitmapce.Z[i]]= variables_globales_bitmapce.multiple17[tab0[i]];

            }
        }
    }
    /**
     * Computes the 8x8 row-major product mat3 = mat1 x mat2; mat3 must be a separate array from
     * both inputs, because it is written while they are still being read.
     */
    public void prod_matrice(int mat1[],int mat2[],int mat3[])
    {	int i,j;int k=0;
        for(i=0;i<8;i++)
            for(j=0;j<8;j++)
                mat3[k++]=mat1[(i<<3)+0]*mat2[j+8*0]+mat1[(i<<3)+1]*mat2[j+8*1]+mat1[(i<<3)+2]*mat2[j+8*2]+mat1[(i<<3)+3]*
                        mat2[j+8*3]+
                        mat1[(i<<3)+4]*mat2[j+8*4]+mat1[(i<<3)+5]*mat2[j+8*5]+mat1[(i<<3)+6]*mat2[j+8*6]+mat1[(i<<3)+7]*mat2[j+8*7];
    }
    /**
     * Writes the transpose of mat1 into mat2; the two arrays must be distinct.
     */
    public void transposition(int mat1[],int mat2[])
    {	int i;
        for(i=0;i<8;i++)
        {
            mat2[(i<<3)+0]=mat1[i+8*0];mat2[(i<<3)+1]=mat1[i+8*1];
            mat2[(i<<3)+2]=mat1[i+8*2]+0;mat2[(i<<3)+3]=mat1[i+8*3];
            mat2[(i<<3)+4]=mat1[i+8*4]+0;mat2[(i<<3)+5]=mat1[i+8*5];
            mat2[(i<<3)+6]=mat1[i+8*6]+0;mat2[(i<<3)+7]=mat1[i+8*7];
        }
    }
    /**
     * Computes NT_T x (mat_int x NT) through a temporary 64-int matrix, then divides by 2^19 by
     * shifting the magnitude, so results round toward zero: -600000 gives -1, where a plain >>19
     * would give -2.
     */
    public void DCT_inverse(int mat_int[],int mat_sortie[])
    {
        int i;int mat_inter[];mat_inter=new int	[64];
        prod_matrice(mat_int,variables_globales_bitmapce.NT,mat_inter);
        prod_matrice(variables_globales_bitmapce.NT_T,mat_inter,mat_sortie);
        for(i=0;i<64;i++)
        {
            if(mat_sortie[i]>0)
                mat_sortie[i]=((mat_sortie[i]) >>19);
            else
                mat_sortie[i]=-  ((-(mat_sortie[i]) )>>19);
        }
    }
    /**
     * Expects at least 192 bytes: 64 for the Y component, then two 64-byte chroma parts that feed
     * crr and cbb. Each result in r, g and b is a byte value stored in an int, so values above 127
     * come out negative and callers mask with 0xFF.
     */
    public void bloc(byte octet[],int r[],int g[],int b[])
    {
        int yell[],cbb[],crr[];
        int yelql[];byte temp[];

        temp =new byte [64];
        yelql=new int [64];
        yell=new int [64];
        cbb=new int  [64];

        crr=new int  [64];

        dequantification_Y(octet,yelql);
        DCT_inverse(yelql,yell);
        // temp holds one 64-byte component at a time; copying from offsets 64 and 128 selects the
        // two chroma parts.
        System.arraycopy( octet, 64, temp, 0, 64 );
        dequantification_CRH(temp,yelql);

        DCT_inverse(yelql,crr);
        System.arraycopy( octet, 128, temp, 0, 64 );
        dequantification_CRH(temp,yelql);
        DCT_inverse(yelql,cbb);

        int i;float y,h;
        for(i=0;i<64;i++)
        {
            // Adds 128 back to the transformed luma before the colour sums.
            y=yell[i]+128;
            // YCbCr to RGB through precomputed tables, mirrored for negative values
            h=((crr[i]>0)?variables_globales_bitmapce.cr_i_1402[crr[i]]:-variables_globales_bitmapce.cr_i_1402[-crr[i]])+y;
            // Red is y plus the cr_i_1402 term. A sum of 255 or more is stored as -1, whose low
            // byte is 255, and anything at or below 0 becomes 0.
            if (h<255)
            {
                if (h>0)
                    r[i]=(byte)Math.round((h));
                else
                    r[i]=0;
            }
            else
                r[i]=-1;
            // Green subtracts both the cb_i_034414 and cr_i_071414 terms from y, each looked up by
            // magnitude and negated for negative input.
            h=y-((cbb[i]>0)?variables_globales_bitmapce.cb_i_034414[cbb[i]]:-variables_globales_bitmapce.cb_i_034414[-cbb[i]]);
            h=h-((crr[i]>0)?variables_globales_bitmapce.cr_i_071414[crr[i]]:-variables_globales_bitmapce.cr_i_071414[-crr[i]]);
            if (h<255)
            {
                if (h>0)
                    g[i]=(byte)Math.round((h));
                else
                    g[i]=0;
            }
            else
                g[i]=-1;
            // Blue adds the cb_i_1722 term to y and is clamped the same way.
            h=y+((cbb[i]>0)?variables_globales_bitmapce.cb_i_1722[cbb[i]]:-variables_globales_bitmapce.cb_i_1722[-cbb[i]]);
            if (h<255)
            {
                if (h>0)
                    b[i]=(byte)Math.round((h));
                else
                    b[i]=0;
            }
            else
                b[i]=-1;

        }
    }


    /**
     * A zero size returns the current initialized value untouched. Otherwise the first iDwSize
     * bytes are copied into m_shape, and lg_shape records their count.
     */
    public boolean decomp_shp(byte tab[], int iDwSize)
    {

        if(iDwSize==0)
        {	return initialized;
        }

        if(iDwSize<0 || iDwSize>tab.length)
            return false;

        lg_shape = iDwSize;

        m_shape = new byte[iDwSize];
        System.arraycopy(tab, 0, m_shape, 0, iDwSize);
        return(true);
    }


    /**
     * There are two header forms. With 'F', each origin is a single byte and data starts at offset
     * 7. Otherwise each origin combines a low byte with a high byte scaled by 240 or 248 and data
     * starts at 8, so tab[3]=10 with tab[5]=2 gives O_HOR 490. n is the width, m the height, and k
     * the number of trailing bits left undecoded.
     */
    public boolean decomp_bjp(byte tab[],int iDwSize)

    {
        int 	i,j,k,p,l,n,m;
        int res,compt=0,taillef,nb_blocs,pos_sortie;
        byte coefficients[];
        boolean bits[];


        if (tab.length < 7)
            return false;

        // 'F' marks the short header with one-byte origins
        if( tab[0]=='F')   {
            n=tab[1]&0xFF;
            m=tab[2]&0xFF;
            O_HOR=tab[3]&0xFF;
            O_VER=tab[4]&0xFF;
            k	 =tab[6]&0xFF;
            l = 7;
        }
        else {
            if (tab.length < 8)
                return false;
            O_HOR=(tab[3]&0xFF)+(tab[5]&0xFF)*240;
            O_VER=(tab[4]&0xFF)+(tab[7]&0xFF)*248;
            n=tab[1]&0xFF;
            m=tab[2]&0xFF;
            k	 =tab[6]&0xFF;
            l=8;
        }


        // Block counts round up: n=20 and m=10 give wi8 3, dli8 2 and six blocks.
        int wi8=(n/8)+((n%8!=0)?1:0);
        int dli8=(m/8)+((m%8!=0)?1:0);
        nb_blocs=wi8*dli8;

        if (iDwSize < l)
            return false;

        // Each byte from offset l up to iDwSize contributes eight booleans, copied from its row in
        // variables_globales_compression.bool_les_bits.
        bits=new boolean[(iDwSize-l)*8];
        for(p=0,i=l;i<tab.length && i<iDwSize;i++,p+=8)
            System.arraycopy(variables_globales_compression.bool_les_bits[tab[i]&0xFF],0,bits,p,8);

        // res is n rounded up to a multiple of 8, and taillef below multiplies it by m rounded the
        // same way.
        if(n%8!=0)
            res=8-n%8+n;
        else
            res=n;

        if(m%8!=0)
            taillef=res*(8-m%8+m);
        else
            taillef=res*m;

        // padded to a multiple of 32 pixels, three components per pixel
        if(taillef%32!=0)
            taillef+=32-taillef%32;
        // There are three 64-byte components per 8x8 block: for 20x10, 24 x 16 = 384, and times 3
        // gives 1152 bytes, the six blocks of 192 read below.
        taillef*=3;

        coefficients=new byte[taillef];

        // Decoding stops k bits before the end of the bit array; every read is bounds-checked, and
        // a stream that runs short returns false.
        int fin=bits.length-k;
        pos_sortie=0;
        for(i=0;i<fin;)
        {
            if(i+3>bits.length)
                return false;
            // The 3-bit prefix is read with the first boolean most significant: 0 starts a zero
            // run, 7 ends a block, and 1 to 6 give the length of a literal code.
            p=(bits[i]?4:0)+(bits[i+1]?2:0)+(bits[i+2]?1:0);
            i+=3;

            if(p!=0 &&p!=7 )
            {
                byte mot=0;
                if(i+p>bits.length || pos_sortie>=taillef)
                    return false;
                // Builds the p-bit code with the first boolean most significant. For p=1 the value
                // is always 1, so a code bit of 1 yields +1 and a 0 yields -1.
                for(j=0;j<p;j++)
                    mot=(byte)((mot<<1)+(bits[i+j]?1:0));
                int val;
                if(p!=1)
                    val=(mot&variables_globales_bitmapce.tab_mask[p])+generique.pow_2(p-1);
                else
                    val=1;
                // the top bit of the code gives the sign
                if((mot&(1<<(p-1)))!=0)
                    coefficients[pos_sortie++]=(byte)val;
                else
                    coefficients[pos_sortie++]=(byte)-val;
                i+=p;
                // compt counts the coefficients placed, so block boundaries can be found.
                compt++;
            }

            if(p==0 )
            {
                // run of zeros: 3-bit length, or a 6-bit length when the short one is 0
                if(i+3>bits.length)
                    return false;
                int run=(bits[i]?4:0)+(bits[i+1]?2:0)+(bits[i+2]?1:0);
                i+=3;
                if(run==0)
                {
                    if(i+6>bits.length)
                        return false;
                    run=(bits[i]?32:0)+(bits[i+1]?16:0)+(bits[i+2]?8:0)+(bits[i+3]?4:0)+(bits[i+4]?2:0)+(bits[i+5]?1:0);
                    i+=6;
                }
                // Zeros need no writing, since a new byte array starts zeroed; the bits 000 101
                // give a run of 5. A run may move pos_sortie past taillef, in which case the next
                // literal returns false.
                pos_sortie+=run;
                compt+=run;
            }

            if(p==7)
            {
                // end of block: skip to the next 64-coefficient boundary
                int reste=64-compt%64;
                for(j=0;j<reste-pos_sortie && j+pos_sortie<taillef;j++)
                    coefficients[j+pos_sortie]=0;
                pos_sortie+=reste;
                compt+=reste;
            }
        }

        // Each block contributes 64 pixels of three ints each: blue in the low byte, green shifted
        // 8 and red shifted 16, masked with 0xFF so a stored -1 becomes 255.
        int pixels[]=new int[nb_blocs*192];
        int rouge[]=new int[64],vert[]=new int[64],bleu[]=new int[64];
        int q=0;
        for(i=0;i<nb_blocs;i++)
        {
            int debut=i*192;
            // Copies from the block's start to the end of the buffer; bloc reads only the first
            // 192 bytes.
            byte octets[]=new byte[taillef-debut];
            System.arraycopy(coefficients,debut,octets,0,taillef-debut);
            bloc(octets,rouge,vert,bleu);
            for(j=0;j<64;j++)
            {
                pixels[q++]=bleu[j]&0xFF;
                pixels[q++]=(vert[j]&0xFF)<<8;
                pixels[q++]=(rouge[j]&0xFF)<<16;
            }
        }

        // reorder the 8x8 blocks into scan lines
        bits_=new int[n*m];
        q=0;
        for(i=0;i<m;i++)
        {
            // Offset of row i: the full block rows above it, each made of wi8 blocks of 192 ints,
            // plus 24 ints per row inside the block.
            int ligne=i/8*192*wi8+i%8*24;
            for(j=0;j<n;j++,q++)
            {
                // For n=20, row 9, column 10: ligne is 1*192*3 + 1*24 = 600, and idx is 192 + 6 +
                // 600 = 798, which is pixel 10 of block 4.
                int idx=j/8*192+j%8*3+ligne;
                // ORs the three channel ints of that pixel together and sets alpha to 0xff.
                bits_[q]=pixels[idx]|(pixels[idx+1]|pixels[idx+2])|0xff000000;
            }
        }
        width=n;
        height=m;
        return true;
    }




}
