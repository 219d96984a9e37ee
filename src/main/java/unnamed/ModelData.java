/*
 * Loads a model's figures and parts from two resources and serves them by index. load reads a data
 * stream for the figure count and the part records, and it takes the figure objects themselves
 * from a figure file through ModelLoader. getPart and getFigure return null when the index is out
 * of range, and getFrame walks down to a leaf figure to return its texture reference. load must
 * run first, because both arrays start null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ModelData
{
	public Shape[] parts = null;
	public Part[] figures = null;
	
	public final Shape getPart(int p_Index)
	{
		// If load has not filled parts yet, reading parts.length throws NullPointerException
		// rather than returning null.
		if (p_Index >= 0 && p_Index < parts.length)
		{
			return parts[p_Index];
		}
		else
		{
			return null;
		}
	}
	
	public final Part getFigure(int p_Index)
	{
		if (p_Index >= 0 && p_Index < figures.length)
		{
			return figures[p_Index];
		}
		else
		{
			System.out.println("index out of bounds: " + p_Index);
			return null;
		}
	}
	
	public final NodeRef getFrame(int p_Index)
	{
		Part l_Obj = getFigure(p_Index);
		if (l_Obj == null)
		{
			return null;
		}
		
		// Descends through first children until the node is not a NodeGroup, then casts that leaf
		// to FigureNode and reads pose 0 and texture slot 0.
		while (l_Obj instanceof NodeGroup)
		{
			l_Obj = ((NodeGroup)l_Obj).getChild(0);
		}
		
		return ((FigureNode)l_Obj).getPose(0).getTextureRef(0);	
	}
	
	public final void load(int p_DatId, int p_FigsId)
	{
		// ﾌｧｲﾙを開いて、追加のﾃﾞｰﾀを読み出す
		DataInputStream l_InputStream = new DataInputStream(GameCanvas.getInstance().g_resourceLoader.openStream(p_DatId));
		
		try
		{
			// ﾏｼﾞｯｸﾅﾝﾊﾞ
			l_InputStream.skip(3);

			// フィギュア数を取得
			int l_Count = l_InputStream.readUnsignedShort();

			// オブジェクトを読み込み
			figures = new Part[l_Count];
			// Assumes the figure file holds at least l_Count objects; a failed load throws an
			// IOException, caught below, and leaves the figures null.
			Object3D[] l_Objs = ModelLoader.load(ResourceLoader.getResourcePath(p_FigsId));
			// Only the first l_Count loaded objects are kept, each cast to Part.
			for (int i = 0; i < l_Count; i++)
			{
				figures[i] = (Part)l_Objs[i];
			}

			// スキップ
			l_InputStream.skip(l_Count * 4);

			// パーツ数を取得
			l_Count = l_InputStream.readUnsignedShort();
			parts = new Shape[l_Count];

			// パーツを読み込み
			for (int i = 0; i < l_Count; i++)
			{
				Shape l_Parent = null;

				// 親パーツインデックスを読み込み
				int l_ParentIdx = l_InputStream.readUnsignedByte();
				// The parent byte is 1-based and 0 means no parent. A value of 3 links to
				// parts[2], which is set only if that part was read earlier in this loop.
				if (l_ParentIdx > 0)
				{
					l_Parent = parts[l_ParentIdx - 1];
				}

				// IDを読み込み
				int l_Id = l_InputStream.readInt();

				// パラメータを読み込み
				int l_ParamCount = l_InputStream.readUnsignedByte();
				int[] l_Params = new int[l_ParamCount];
				for (int j = 0; j < l_ParamCount; j++)
				{
					l_Params[j] = l_InputStream.readInt();
				}

				// パーツを構築
				parts[i] = new Shape(i, l_Parent, l_Params, l_Id);
			}
		}
		catch (IOException ex)
		{
		}
		// The stream is closed whether reading succeeded or failed.
		try
		{
			l_InputStream.close();
		}
		catch (IOException ex)
		{
		}
	}
}
