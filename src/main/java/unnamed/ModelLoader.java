/*
 * Parses a model resource made of three length-prefixed blob lists: textures, action tables and
 * figures. After the lists come index triples, one per figure, and each triple becomes a
 * FigureNode. Indices are stored 1-based, with 0 meaning none. The one-argument load passes no
 * override texture. With an override, it replaces whatever texture an object refers to. Any
 * failure is printed and rethrown as IOException, and the stream is closed on both paths.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public final class ModelLoader
{
	public static final Object3D[] load( String p_Name )
			throws IOException
	{
		return load( p_Name, null );
	}

	/**
	 * ﾃｸｽﾁｬ、ｱｸｼｮﾝﾃｰﾌﾞﾙ、figureを読み込み、ｵﾌﾞｼﾞｪｸﾄﾘｽﾄを構築する
	 */
	public static final Object3D[] load( String p_Name, Texture p_Tex )
			throws IOException
	{
		// ｽﾄﾘｰﾑ取得
		InputStream l_Stream = ModelLoader.class.getResourceAsStream(p_Name);
		// A missing resource gives a null stream. The first read then throws NullPointerException,
		// which is caught below and rethrown as IOException.
		DataInputStream l_InputStream = new DataInputStream(l_Stream);
		Object3D[] l_Ret = null;

		// Any failure is printed and handed on to the caller as an IOException.
		try
		{
			// ﾏｼﾞｯｸﾅﾝﾊﾞ
			l_InputStream.skip(3);

			// ﾃｸｽﾁｬﾘｽﾄﾛｰﾄﾞ
			Stack l_TextureList = new Stack();
			int l_Count = l_InputStream.readUnsignedShort();
			// ensureCapacity only presizes the stack, and elements are still added by push.
			l_TextureList.ensureCapacity(l_Count);
			int l_Num;	// ﾃﾞｰﾀｻｲｽﾞ
			byte[] l_Data;	// ﾃﾞｰﾀ
			for (int i = 0; i < l_Count; i++)
			{
				// Each entry is a big-endian 4-byte length followed by that many bytes. readFully
				// throws EOFException if the stream ends early.
				l_Num = l_InputStream.readInt();
				l_Data = new byte[l_Num];
				l_InputStream.readFully(l_Data);

				l_TextureList.push(new Texture(l_Data, true));
			}
			
			// ｱｸｼｮﾝﾃｰﾌﾞﾙﾘｽﾄﾛｰﾄﾞ
			Stack l_ActionTableList = new Stack();
			l_Count = l_InputStream.readUnsignedShort();
			l_ActionTableList.ensureCapacity(l_Count);
			for (int i = 0; i < l_Count; i++)
			{
				l_Num = l_InputStream.readInt();
				l_Data = new byte[l_Num];
				l_InputStream.readFully(l_Data);

				l_ActionTableList.push(new ActionTable(l_Data));
			}
			
			// figureﾘｽﾄﾛｰﾄﾞ
			Stack l_FigureList = new Stack();
			l_Count = l_InputStream.readUnsignedShort();
			l_FigureList.ensureCapacity(l_Count);
			for (int i = 0; i < l_Count; i++)
			{
				l_Num = l_InputStream.readInt();
				l_Data = new byte[l_Num];
				l_InputStream.readFully(l_Data);

				l_FigureList.push(new Figure(l_Data));
			}

			// ｵﾌﾞｼﾞｪｸﾄﾃﾞｰﾀ構築
			// 戻り値となるｵﾌﾞｼﾞｪｸﾄﾘｽﾄを作成
			l_Ret = new Object3D[l_FigureList.size()];

			// One index triple is read for each loaded figure, whatever the texture and action
			// table counts are.
			for (int i = 0; i < l_FigureList.size(); i++)
			{
				// 各ｵﾌﾞｼﾞｪｸﾄのｲﾝﾃﾞｯｸｽを読み込み
				int l_FigureIdx = l_InputStream.readUnsignedShort() - 1;
				int l_TexIdx = l_InputStream.readUnsignedShort() - 1;
				int l_ATableIdx = l_InputStream.readUnsignedShort() - 1;

				// 各ｵﾌﾞｼﾞｪｸﾄの構築
				Figure l_Fig = null;
				Texture l_Tex = null;
				ActionTable l_ActionTable = null;
				if (l_FigureIdx != -1) {l_Fig = (Figure)l_FigureList.elementAt(l_FigureIdx);}
				// The override applies only when the triple names some texture. A stored texture
				// index of 0 leaves l_Tex null even if p_Tex is given.
				if (l_TexIdx != -1) {l_Tex = (p_Tex != null)? p_Tex : (Texture)l_TextureList.elementAt(l_TexIdx);}
				if (l_ATableIdx != -1) {l_ActionTable = (ActionTable)l_ActionTableList.elementAt(l_ATableIdx);}

				ModelHolder l_Holder = new ModelHolder();
				// Texture slot 0 is always set, wrapped as 256 by 256, even when l_Tex is null.
				l_Holder.setTextureRef(0, new NodeRef(new TexturePart(l_Tex, 256, 256)));
				l_Ret[i] = new FigureNode(l_Fig, l_Holder, l_ActionTable);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}
		finally
		{
			if (l_Stream != null)
			{
				l_Stream.close();
			}
		}

		return l_Ret;
	}
	
	public static final Texture loadTexture(String p_Name)
		throws IOException
	{
		// Builds the texture directly from the resource name.
		return new Texture(p_Name, true);
	}
}
